/*
 * Wraps WatchViewModel.playDemo as a no-argument callback for an error panel.
 */
package com.example.hitv.ui.watch

internal class ErrorPanelPlayDemo(
    private val viewModel: WatchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playDemo()
    }
}
