/*
 * Turns a list index into a content type by applying contentType to that genre; the result may be
 * null.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.catalog.CatalogGenre

class GenreItemTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<CatalogGenre>,
) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
