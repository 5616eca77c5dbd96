/*
 * Turns a list index into a key by applying key to that genre.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.catalog.CatalogGenre

class GenreItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<CatalogGenre>,
) : (Int) -> Any {
  override fun invoke(it: Int): Any = key(items[it])
}
