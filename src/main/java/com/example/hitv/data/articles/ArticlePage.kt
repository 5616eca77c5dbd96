/*
 * One decoded page of article summaries with paging numbers and total.
 */
package com.example.hitv.data.articles

data class ArticlePage(
    val items: List<Article>,
    val page: Int,
    val nextPage: Int?,
    val total: Int,
)
