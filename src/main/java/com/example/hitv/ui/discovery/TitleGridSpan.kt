/*
 * Maps a grid index to the span computed for the catalog title at that position, passing the span
 * scope through unchanged.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.hitv.model.catalog.CatalogTitle

private class TitleGridSpan(
    private val span: (LazyGridItemSpanScope, CatalogTitle) -> GridItemSpan,
    private val items: List<CatalogTitle>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
