/*
 * Key function that gives null for every catalog title it is given.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.catalog.CatalogTitle

internal object TitleGridNullKey : (CatalogTitle) -> Any? {
    override fun invoke(item: CatalogTitle): Any? = null
}
