/*
 * Draws one row of a lazy watch-history list. The item at the given index becomes a rounded,
 * translucent card, and WatchHistoryEntryContent fills it with the resume and mark-watched
 * callbacks.
 */
package com.example.hitv.ui.watch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.hitv.data.playback.WatchHistoryEntry

internal class WatchHistoryItem(
    private val items: List<Any>,
    private val onResume: (WatchHistoryEntry) -> Unit,
    private val onMarkWatched: (WatchHistoryEntry) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The list is typed as Any. So every index this row is asked to draw must hold a
        // WatchHistoryEntry, or the cast throws.
        val entry = items[index] as WatchHistoryEntry
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("history_${entry.id}"),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        ) {
            WatchHistoryEntryContent(
                entry = entry,
                onResume = onResume,
                onMarkWatched = onMarkWatched,
            ).Content()
        }
    }
}
