/*
 * Wraps discovery back navigation as a no-argument function value passed to callers.
 */
package com.example.hitv

import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Callback stisknuti zpet.
 */
internal class BackCallback(
    private val discovery: DiscoveryViewModel,
) : () -> Unit {
    override fun invoke() = discovery.back()
}
