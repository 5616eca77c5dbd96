package com.example.hitv.data.articles

import com.example.hitv.model.MediaKey
import com.example.hitv.model.catalog.LocalizedText

/**
 * One article as ArticleJson decodes it. body is null in feed pages and set in the detail
 * response. publishedAt is in seconds. subject is the linked film or series, if any.
 */
data class Article(
    val slug: String,
    val title: LocalizedText,
    val excerpt: LocalizedText?,
    val author: String,
    val publishedAt: Long,
    val body: LocalizedText?,
    val category: String,
    val featuredImage: ArticleFeaturedImage?,
    val attribution: String?,
    val tmdbPosterPath: String?,
    val subject: MediaKey?,
)
