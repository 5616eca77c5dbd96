/*
 * Maps a grid index to the content type computed for the catalog title at that position.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.catalog.CatalogTitle

internal class TitleGridContentType(
    private val contentType: (CatalogTitle) -> Any?,
    private val items: List<CatalogTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
