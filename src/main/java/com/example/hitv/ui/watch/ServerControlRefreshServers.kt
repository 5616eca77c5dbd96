/*
 * Wraps WatchViewModel.refreshServers as a no-argument callback for a server control.
 */
package com.example.hitv.ui.watch

internal class ServerControlRefreshServers(
    private val viewModel: WatchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshServers()
    }
}
