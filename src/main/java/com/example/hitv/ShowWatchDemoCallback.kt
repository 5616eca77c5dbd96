package com.example.hitv

import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Callback spusteni watch dema do [DiscoveryViewModel.showWatchDemo].
 */
internal class ShowWatchDemoCallback(
    private val discovery: DiscoveryViewModel,
) : () -> Unit {
    /**
     * Fits any no-argument click handler and forwards straight to showWatchDemo.
     */
    override fun invoke() = discovery.showWatchDemo()
}
