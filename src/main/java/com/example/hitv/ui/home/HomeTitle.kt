/*
 * Holds one home-screen title: its media key, display text, accent color, and optional image URLs
 * and catalog metadata. It counts as a series only when the key's media type is TV.
 */
package com.example.hitv.ui.home

import androidx.compose.ui.graphics.Color
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle

internal data class HomeTitle(
    val key: MediaKey,
    val name: String,
    val year: Int?,
    val genre: String?,
    val length: String?,
    val description: String?,
    val accent: Color,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val catalogMetadata: CatalogTitle? = null,
) {
    val isSeries: Boolean
        get() = key.mediaType == MediaType.TV
}
