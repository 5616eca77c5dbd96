/*
 * Cleanup result for a Compose DisposableEffect that unregisters a connectivity callback from the
 * ConnectivityManager.
 */
package com.example.hitv.ui.watch

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class NetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from unregistering, so disposing the effect cannot
        // crash.
        runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
