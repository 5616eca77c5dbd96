/*
 * Wraps WatchViewModel.offlineSample as a no-argument callback for error panel actions.
 */
package com.example.hitv.ui.watch

internal class ErrorPanelOfflineSample(
    private val viewModel: WatchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.offlineSample()
    }
}
