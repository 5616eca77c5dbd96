/*
 * Renders one watch-history entry as a Compose column with title, episode, status line and action
 * buttons, all driven by the constructor's entry. Taps are not handled here: they pass that same
 * entry to onResume or onMarkWatched, and the caller decides what follows.
 */
package com.example.hitv.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.hitv.R
import com.example.hitv.data.playback.WatchHistoryEntry

 class WatchHistoryEntryContent(
    private val entry: WatchHistoryEntry,
    private val onResume: (WatchHistoryEntry) -> Unit,
    private val onMarkWatched: (WatchHistoryEntry) -> Unit
)  {
    @Composable
	fun Content() {
        // The status line shows the watched string when entry.watched is true, else "position /
        // duration" from playbackTime on positionMs and durationMs. Test tags append entry.id so
        // each entry's row stays distinct in UI tests.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                EntryTitle(entry = entry)
				EntryEpisode(entry = entry)
				if (entry.title == null) {
                    // Shown only when entry.title is null, as a small primary-colored label under
                    // the episode line.
                    Text(
                        text = stringResource(id = R.string.watch_original_demo),
                        color = MaterialTheme.colorScheme.primary,
						style = MaterialTheme.typography.labelSmall
                    )
                }
                Text(
                    text = if (entry.watched) stringResource(id = R.string.watch_watched) else playbackTime(valueMs = entry.positionMs) + " / " + playbackTime(valueMs = entry.durationMs),
					modifier = Modifier.testTag(tag = "history_status_" + entry.id),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Always present: the label becomes play-again for watched entries, but the
                    // tap calls onResume either way.
                    Button(
                        onClick = { onResume(entry) },
						modifier = Modifier.testTag(tag = "history_resume_" + entry.id),
						content = { Text(text = stringResource(id = if (entry.watched) R.string.watch_play_again else R.string.watch_resume)) }
                    )
					// Offered only for unwatched entries, so a watched entry shows a single
					// button.
					if (!entry.watched) {
                        TextButton(
                            onClick = { onMarkWatched(entry) },
							modifier = Modifier.testTag(tag = "history_mark_" + entry.id),
							content = { Text(text = stringResource(id = R.string.watch_mark_watched)) }
                        )
                    }
                }
            },
            horizontalAlignment = Alignment.Start
        )
    }

}
