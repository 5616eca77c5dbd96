/*
 * Draws the catalog title at a grid index as a card, marking it saved when its stable id is in the
 * saved set.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hitv.model.catalog.CatalogTitle

internal class TitleGridItem(
    private val items: List<CatalogTitle>,
    private val saved: Set<String>,
    private val onTitle: (CatalogTitle) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val title = items[index]
        TitleCard(
            title = title,
            saved = title.key.stableId in saved,
            onClick = remember(onTitle, title) { TitleClickAction(onTitle, title) },
        )
    }
}
