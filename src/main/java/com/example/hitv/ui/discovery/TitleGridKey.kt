/*
 * Maps a grid index to the key computed for the catalog title at that position.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.catalog.CatalogTitle

internal class TitleGridKey(
    private val key: (CatalogTitle) -> Any,
    private val items: List<CatalogTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
