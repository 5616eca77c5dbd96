/*
 * Tracks connectivity and tells the WatchViewModel when a validated network appears. A BooleanRef
 * shared with the caller remembers the last validated state between callbacks.
 */
package com.example.hitv.ui.watch

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import kotlin.jvm.internal.Ref

internal class WatchNetworkCallback(
    private val validated: Ref.BooleanRef,
    private val handler: Handler,
    private val model: WatchViewModel,
) : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        // Clearing the flag on loss makes the next validated capabilities update count as a new
        // transition.
        validated.element = false
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val nowValid = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Notify the model only on the transition to a validated network.
        if (nowValid && !validated.element) {
            // Posting runs networkAvailable on the handler's looper rather than on the thread that
            // delivers the callback.
            handler.post {
                model.networkAvailable()
            }
        }
        validated.element = nowValid
    }
}
