/*
 * Behaves like FeedMoreAction1: each invocation calls the view model's more().
 */
package com.example.hitv.ui.articles

internal class FeedMoreAction2(
    private val viewModel: ArticlesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.more()
}
