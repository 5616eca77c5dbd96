/*
 * Names a genre for one media type and rejects zero or negative IDs.
 */
package com.example.hitv.model.catalog

import com.example.hitv.model.MediaType

data class CatalogGenre(
    val id: Int,
    val mediaType: MediaType,
    val name: LocalizedText,
) {
    init {
        require(id > 0) { "TMDB genre ID must be positive." }
    }
}
