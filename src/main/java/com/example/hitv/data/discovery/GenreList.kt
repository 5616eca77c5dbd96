/*
 * Genres decoded for one locale, unique per media type and id.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogGenre

data class GenreList(val items: List<CatalogGenre>)
