/*
 * Publishes library contents as a StateFlow of LibraryData, alongside suspend operations to load
 * it, toggle a catalog title, record a search query and clear history.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogTitle
import kotlinx.coroutines.flow.StateFlow

interface UserLibrary {
    val state: StateFlow<LibraryData>
    suspend fun load()
    suspend fun toggle(title: CatalogTitle)
    suspend fun rememberSearch(query: String)
    suspend fun clearHistory()
}
