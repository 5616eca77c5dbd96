/*
 * Draws the title at a given index as a PosterCard whose click reports that title.
 */
package com.example.hitv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PosterRowItemContent(
    private val items: List<HomeTitle>,
    private val onTitleClick: (HomeTitle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val title = items[index]
        // Keying remember on both callback and title reuses one lambda until either of them
        // changes.
        val onClick = remember(onTitleClick, title) { { onTitleClick(title) } }
        PosterCard(title = title, onClick = onClick)
    }
}
