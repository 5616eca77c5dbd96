package com.example.hitv.ui.watch

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.hitv.data.playback.WatchHistoryEntry

 /**
  * Renders a single continue-watching card for the lazy list, picked from items by position.
  */
 class ContinueWatchingItemContent(
    private val items: List<WatchHistoryEntry>,
    private val onResume: (WatchHistoryEntry) -> Unit
)  {
    @Composable
	fun LazyItemScope.Content(index: Int) {
        // index must lie in 0 until items.size, or this lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        // Clicking the card resumes the entry captured here. The test tag is "continue_" plus the
        // entry id.
        Surface(
            onClick = { onResume(entry) },
			modifier = Modifier.width(278.dp).testTag("continue_" + entry.id),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF221532),
			content = { ContinueWatchingItemBody(entry = entry) },
        )
    }

}
