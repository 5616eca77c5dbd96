package com.example.hitv.data.articles

import com.example.hitv.model.catalog.LocalizedText

/**
 * The bundled editorial art chosen by key, with its optional alt text and its credit line.
 */
data class ArticleFeaturedImage(
    val key: String,
    val alt: LocalizedText?,
    val credit: String,
)
