/*
 * No-argument callable that forwards each invocation to the view model's refresh().
 */
package com.example.hitv.ui.articles

internal class FeedRefreshAction1(
    private val viewModel: ArticlesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
