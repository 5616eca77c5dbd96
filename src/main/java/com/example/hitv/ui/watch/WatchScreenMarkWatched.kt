/*
 * Wraps WatchViewModel.markWatched as a no-argument callback for the watch screen.
 */
package com.example.hitv.ui.watch

internal class WatchScreenMarkWatched(
    private val viewModel: WatchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.markWatched()
    }
}
