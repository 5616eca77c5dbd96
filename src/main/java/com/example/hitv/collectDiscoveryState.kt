/*
 * Copies discovery state into a Compose MutableState while the activity is started.
 */
package com.example.hitv

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.example.hitv.ui.discovery.DiscoveryState
import com.example.hitv.ui.discovery.DiscoveryViewModel

@Suppress("unused")
private suspend fun collectDiscoveryState(
    activity: MainActivity,
    discovery: DiscoveryViewModel,
    state: MutableState<DiscoveryState>
) {
    // Collection is cancelled when the lifecycle drops below STARTED and restarts when it returns,
    // and the call suspends until the lifecycle is destroyed.
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        discovery.state.collect { state.value = it }
    }
}
