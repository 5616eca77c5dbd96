/*
 * Loads page one of a search, after a cancellable 350 ms wait when debounce is true.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.CatalogQuery

import kotlinx.coroutines.delay

suspend fun DiscoveryViewModel.searchNow(debounce: Boolean, query: CatalogQuery) {
    if (debounce) delay(350)
    collectSearch(query, 1)
}
