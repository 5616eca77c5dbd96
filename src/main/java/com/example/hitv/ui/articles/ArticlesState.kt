package com.example.hitv.ui.articles

import com.example.hitv.data.articles.Article
import com.example.hitv.data.articles.ArticleIssue
import com.example.hitv.data.articles.ArticleResource

/**
 * Immutable snapshot of the articles screen. `items` are derived
 * from [pages] sorted by page number and de-duplicated by slug.
 */
data class ArticlesState(
    val locale: String = "",
    val pages: Map<Int, List<Article>> = emptyMap(),
    val nextPage: Int? = null,
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val stalePages: Set<Int> = emptySet(),
    val issue: ArticleIssue? = null,
    val moreIssue: ArticleIssue? = null,
    val failedPage: Int? = null,
    val selectedSlug: String? = null,
    val detail: ArticleResource<Article> = ArticleResource()
) {
    /**
     * Recomputed on each read. Example: pages {2=[b,c], 1=[a,b]} give [a,b,c]; a slug repeated
     * across pages keeps its lowest-page position.
     */
    val items: List<Article>
        get() = pages.toSortedMap().values.flatten().distinctBy(Article::slug)
}
