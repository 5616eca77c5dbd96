/*
 * Opens the watch model on discovery's current watch value with the locale, or closes the model
 * when that value is null.
 */
package com.example.hitv

import androidx.compose.runtime.MutableState
import com.example.hitv.ui.discovery.DiscoveryState
import com.example.hitv.ui.watch.WatchViewModel

private fun syncWatchContext(model: WatchViewModel, state: MutableState<DiscoveryState>, locale: String) {
    val watch = state.value.watch
    if (watch == null) model.close() else model.open(watch, locale)
}
