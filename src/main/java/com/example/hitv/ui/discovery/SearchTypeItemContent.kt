/*
 * Draws one chip per media type, selected when it equals the state's search type; tapping it asks
 * the view model to switch to that type.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hitv.model.MediaType

internal class SearchTypeItemContent(
    private val items: List<MediaType>,
    private val state: DiscoveryState,
    private val vm: DiscoveryViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val type = items[index]
        FilterChip(
            selected = state.searchType == type,
            onClick = remember(vm, type) { { vm.setSearchType(type) } },
            label = { Text(type.name) },
        )
    }
}
