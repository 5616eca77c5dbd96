/*
 * Wraps WatchViewModel.retry as a no-argument callback that an error panel invokes.
 */
package com.example.hitv.ui.watch

internal class ErrorPanelRetry(
    private val viewModel: WatchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
