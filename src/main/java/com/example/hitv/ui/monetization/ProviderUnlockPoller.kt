package com.example.hitv.ui.monetization

import kotlinx.coroutines.delay

/**
 * Waits ten seconds between up to twelve checks and refreshes the controller
 * while progress is pending, nothing is revealed yet and no request is running.
 */
internal suspend fun pollWhileOpen(controller: ProviderUnlockController) {
    // Twelve ten-second waits stop polling after about two minutes.
    repeat(12) {
        delay(10_000)
        val current = controller.state.value
        if (!current.busy && current.reveal == null && current.progress != null) {
            controller.refresh()
        }
    }
}
