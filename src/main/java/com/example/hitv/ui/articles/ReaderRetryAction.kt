/*
 * No-argument callable that forwards each invocation to the view model's retryDetail().
 */
package com.example.hitv.ui.articles

internal class ReaderRetryAction(
    private val viewModel: ArticlesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryDetail()
}
