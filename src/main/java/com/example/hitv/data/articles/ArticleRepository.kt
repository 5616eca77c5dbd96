/*
 * Supplies article pages and single articles per locale as flows of ArticleResource states.
 */
package com.example.hitv.data.articles

import kotlinx.coroutines.flow.Flow

interface ArticleRepository {
    fun page(locale: String, page: Int): Flow<ArticleResource<ArticlePage>>

    fun detail(locale: String, slug: String): Flow<ArticleResource<Article>>
}
