/*
 * Holds the saved catalog titles and search queries, both empty by default.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogTitle

data class LibraryData(
    val titles: List<CatalogTitle> = emptyList(),
    val history: List<String> = emptyList(),
)
