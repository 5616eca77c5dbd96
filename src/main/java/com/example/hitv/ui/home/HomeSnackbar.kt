/*
 * Shows a short snackbar with a dismiss action and suspends until it is dismissed or times out.
 */
package com.example.hitv.ui.home

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showHomeSnackbar(message: String) {
    showSnackbar(
        message = message,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
}
