/*
 * File-private callable that forwards each invocation to the view model's closeArticle().
 */
package com.example.hitv.ui.articles

private class ReaderCloseAction(
    private val viewModel: ArticlesViewModel
) : () -> Unit {
    override fun invoke() = viewModel.closeArticle()
}
