package com.example.hitv.data.discovery

import com.example.hitv.model.MediaType

/** A catalog navigation query; a category must be valid for the media type when both are set. */
data class CatalogQuery(
    val locale: String,
    val type: MediaType? = null,
    val category: Category? = null,
    val genre: Int? = null,
    val search: String? = null,
) {
    /**
     * Genre ids are positive. A category is checked only when a media type is also set.
     */
    init {
        require(genre == null || genre > 0)
        require(category == null || type == null || category in Category.forType(type))
    }
}
