/*
 * Renders one episode card in a lazy list. EpisodeItem picks the episode by index and wraps
 * EpisodeCardContent in a rounded surface. The card's button takes its icon, label, test tag and
 * click handler from unlockEpisodes. The click handler is built by EpisodeUnlockAction from the
 * shared unlockOpen state and the onWatch callback.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.discovery.Episode

// Row content of the episodes list: one rounded surface card per episode.
@Composable
internal fun LazyItemScope.EpisodeItem(
    items: List<Episode>,
    idx: Int,
    unlockEpisodes: Boolean,
    unlockOpen: MutableState<Boolean>,
    onWatch: (Episode) -> Unit
) {
    // idx must lie in 0 until items.size, or the lookup throws.
    val episode = items[idx]
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface
    ){
        EpisodeCardContent(
            episode = episode,
            unlockEpisodes = unlockEpisodes,
            unlockOpen = unlockOpen,
            onWatch = onWatch
        )
    }
}

// Number, name and overview of one episode above its watch button, which opens the unlock dialog
// instead while episodes are locked.
@Composable
internal fun EpisodeCardContent(
    episode: Episode,
    unlockEpisodes: Boolean,
    unlockOpen: MutableState<Boolean>,
    onWatch: (Episode) -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null name becomes empty, so an unnamed episode 3 reads "3. ".
        val episodeName = episode.name.orEmpty()
        Text("${episode.number}. $episodeName", fontWeight = FontWeight.Bold, maxLines = 2)
        // With no overview the column holds only the title and the button, still spaced 6dp apart.
        episode.overview?.let {
            Text(
                it,
                maxLines = 3,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // remember keeps the click handler across recompositions and builds a new one when any of
        // its four keys changes, so a stale lock flag or callback is never used.
        OutlinedButton(
            onClick = remember(unlockEpisodes, onWatch, episode, unlockOpen) { EpisodeUnlockAction(unlockEpisodes, onWatch, episode, unlockOpen) },
            modifier = if (unlockEpisodes) Modifier.fillMaxWidth().testTag("episode_unlock_${episode.number}") else Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
        ) {
            // The icon has no content description because the label text next to it names the
            // action.
            Icon(painterResource(if (unlockEpisodes) R.drawable.locker_lock else R.drawable.watch_play), null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(if (unlockEpisodes) R.string.unlock_content_button else R.string.watch_title))
        }
    }
}
