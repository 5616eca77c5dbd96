/*
 * Renders one continue-watching card for a lazy list item: Content looks up the entry by index and
 * hands it, with a ResumeAction click handler, to ContinueWatchingCard. The card is a clickable
 * Surface whose body is ContinueWatchingItemBody. That body stacks a header above a text column.
 * The header holds artwork or fallback labels under a gradient scrim and a centered play icon. The
 * text column shows title, episode, a progress bar fed by ProgressFraction and a position/duration
 * readout.
 */
package com.example.hitv.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.hitv.R
import com.example.hitv.data.playback.WatchHistoryEntry
import com.example.hitv.ui.discovery.Artwork

/**
 * Holds the entries and resume callback that every Content call reads; the index passed to Content
 * must refer to this same list.
 */
class ContinueWatchingItemContent(
    private val items: List<WatchHistoryEntry>,
    private val onResume: (WatchHistoryEntry) -> Unit
)  {
    @Composable
	fun LazyItemScope.Content(index: Int) {
        // Indexing throws if index is outside items.
        val entry = items[index]
        // ResumeAction captures this entry, so a click calls onResume with exactly the entry shown
        // on the card.
        ContinueWatchingCard(entry = entry, onClick = ResumeAction(onResume, entry))
    }

}

@Composable
internal fun ContinueWatchingCard(entry: WatchHistoryEntry, onClick: () -> Unit) {
    // Clicking the card resumes the entry captured by the caller. The test tag is "continue_" plus
    // the entry id.
    Surface(
        onClick = onClick,
		modifier = Modifier.width(278.dp).testTag("continue_" + entry.id),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF221532),
		content = { ContinueWatchingItemBody(entry = entry) },
    )
}

@Composable
internal fun ContinueWatchingItemBody(entry: WatchHistoryEntry) {
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(136.dp)
                .background(Brush.linearGradient(listOf(Color(0xFF533071), Color(0xFF161024)))),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only titled entries get artwork, which uses the backdrop path and falls back to the
            // poster path.
            entry.title?.let { item ->
                Artwork(
                    path = item.backdrop?.path ?: item.poster?.path,
                    largeBackdrop = true,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Drawn after the artwork so this transparent-to-dark vertical scrim covers it; the
            // icon and labels are drawn later and sit above it.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC170F24)))),
            )
            // Untitled entries show a fixed label at the top start in place of artwork.
            if (entry.title == null) {
                Text(
                    "HITV",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(18.dp),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // Drawn for every entry, centered over the header.
            Icon(
                painterResource(R.drawable.watch_play),
                contentDescription = stringResource(R.string.watch_resume),
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(40.dp),
                tint = Color.White,
            )
            // Same check as above: untitled entries also get a demo label at the bottom start.
            if (entry.title == null) {
                Text(
                    stringResource(R.string.watch_original_demo),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp),
                    color = Color(0xFFCFABFF),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            EntryTitle(entry)
            EntryEpisode(entry)
            // Keyed on entry, so a new ProgressFraction is made only when the entry changes; the
            // indicator calls it for the fraction, e.g. position 30000 ms of 120000 ms gives 0.25.
            val progress = remember(entry) { ProgressFraction(entry) }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(4.dp)),
            )
            // Both times go through playbackTime, giving position over total duration.
            Text(
                "${playbackTime(entry.positionMs)} / ${playbackTime(entry.durationMs)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
