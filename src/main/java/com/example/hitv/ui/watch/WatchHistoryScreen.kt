/*
 * Renders a "continue watching" strip and a full watch-history screen from playback entries, plus
 * the title and episode text for an entry. ContinueWatchingSection shows a header row with a
 * history button above a horizontal lazy row of cards, giving each card a ResumeAction built from
 * onResume and that entry. WatchHistoryScreen builds one vertical lazy list whose items depend on
 * library.loaded, library.issue and library.entries: a header, then a loading placeholder, an
 * error notice and an empty state as those flags allow, then one row per entry. EntryTitle and
 * EntryEpisode read fields of a single WatchHistoryEntry.
 */
package com.example.hitv.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.playback.PlaybackLibrary
import com.example.hitv.data.playback.WatchHistoryEntry

/**
 * With an empty entries list the header and history button still show above an empty row.
 */
@Composable
fun ContinueWatchingSection(
    entries: List<WatchHistoryEntry>,
    onResume: (WatchHistoryEntry) -> Unit,
    onHistory: () -> Unit
) {
    Column(
        modifier = Modifier.testTag("continue_watching"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width the button leaves, which pushes the button
            // to the row's end.
            Text(
                text = stringResource(R.string.watch_continue),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            TextButton(
                onClick = onHistory,
                modifier = Modifier.testTag("continue_history"),
                content = ComposableSingletonsWatchHistoryScreen.historyButtonContent
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Compose rejects duplicate keys in a lazy list, so each entry id must be unique
            // within the list.
            items(items = entries, key = { it.id }) { entry ->
                ContinueWatchingCard(entry = entry, onClick = ResumeAction(onResume, entry))
            }
        }
    }
}

@Composable
fun WatchHistoryScreen(
    library: PlaybackLibrary,
    onResume: (WatchHistoryEntry) -> Unit,
    onMarkWatched: (WatchHistoryEntry) -> Unit,
    onBack: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("watch_history_screen"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("watch_history_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
                }
                Text(
                    stringResource(R.string.watch_history),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The loading and issue checks are independent, so the loading item and the error notice
        // can both appear at once.
        if (!library.loaded) item(content = ComposableSingletonsWatchHistoryScreen.loadingItem)
        if (library.issue) item {
            Text(
                stringResource(R.string.watch_history_saved_later),
                color = MaterialTheme.colorScheme.error
            )
        }
        // The empty state needs loaded to be true, so a list that has not loaded yet shows only
        // the loading item, not the empty text.
        if (library.loaded && library.entries.isEmpty()) item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.watch_history_empty),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    stringResource(R.string.watch_history_empty_detail),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Ids must be unique here too. The row's tags reuse the id, so each row's buttons can be
        // found on their own.
        val row = WatchHistoryItem(library.entries, onResume, onMarkWatched)
        // Both count and key read library.entries, the same list given to WatchHistoryItem, and
        // row is called with the item scope and the position.
        items(count = library.entries.size, key = { library.entries[it].id }) { index -> row(this, index) }
    }
}

/**
 * Falls back to the watch_demo_name string when title, its nested title or its text is null, and
 * cuts long titles to two lines with an ellipsis.
 */
@Composable
internal fun EntryTitle(entry: WatchHistoryEntry) {
    // ContentOrLtr lets the title's own script decide its direction
    // instead of the device locale.
    Text(
        text = entry.title?.title?.text
            ?: stringResource(R.string.watch_demo_name),
        style = MaterialTheme.typography.titleMedium.copy(
            textDirection = TextDirection.ContentOrLtr
        ),
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
internal fun EntryEpisode(entry: WatchHistoryEntry) {
    // Shows nothing when the entry has no episode, and a missing season is formatted as 0, so
    // episode 3 with no season fills the string with 0 and 3.
    entry.episode?.let { episode ->
        Text(
            stringResource(
                R.string.watch_episode_context,
                entry.season ?: 0,
                episode.number
            ),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
