/*
 * Binds one catalog title to a callback, so a click passes that title on.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.catalog.CatalogTitle

internal class TitleClickAction(
    private val onTitle: (CatalogTitle) -> Unit,
    private val title: CatalogTitle,
) : () -> Unit {
    override fun invoke() {
        onTitle(title)
    }
}
