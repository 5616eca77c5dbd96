/*
 * Draws one feed row as an article card by looking up the article at the given position in the
 * captured list.
 */
package com.example.hitv.ui.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.hitv.data.articles.Article

internal class FeedItemContent(
    private val items: List<Article>,
    private val viewModel: ArticlesViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val article = items[index]
        ArticleCard(
            article = article,
            onOpen = { viewModel.open(article.slug) }
        )
    }
}
