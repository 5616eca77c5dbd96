/*
 * Polls the view model up to twelve times, ten seconds apart, refreshing only idle, fresh,
 * still-locked progress.
 */
package com.example.hitv.ui.monetization

import kotlinx.coroutines.delay

internal suspend fun autoRefresh(model: MonetizationViewModel) {
    repeat(12) {
        delay(10_000)
        val current = model.state.value
        if (!current.busy && !current.sampleReady && !current.expired && !current.failed && current.progress?.fresh == true && current.progress?.unlocked != true) model.refresh()
    }
}
