/*
 * Wraps WatchViewModel.playDemo as a no-argument callback for the watch screen.
 */
package com.example.hitv.ui.watch

internal class WatchScreenPlayDemo(
    private val viewModel: WatchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playDemo()
    }
}
