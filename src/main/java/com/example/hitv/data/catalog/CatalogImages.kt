/*
 * Builds full image URLs for posters (size w500) and backdrops (size w1280), returning null unless
 * the path is one slash-led segment ending in jpg, png or webp.
 */
package com.example.hitv.data.catalog

import com.example.hitv.model.catalog.CatalogImageReference

object CatalogImages {
    fun poster(image: CatalogImageReference): String? =
        url(image, "w500")

    fun backdrop(image: CatalogImageReference): String? =
        url(image, "w1280")

    private fun url(image: CatalogImageReference, size: String): String? {
        val path = image.path
        if (!Regex("/[A-Za-z0-9_-]+\\.(jpg|png|webp)").matches(path)) return null
        return "https://image.tmdb.org/t/p/$size$path"
    }
}
