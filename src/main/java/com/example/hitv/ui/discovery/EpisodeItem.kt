package com.example.hitv.ui.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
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
    // idx must lie within items.indices; an out-of-range index throws here instead of rendering an
    // empty row.
    val episode = items[idx]
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface
    ){
        // The MutableState object itself is passed down, so any write below reaches whoever owns
        // unlockOpen.
        EpisodeCardContent(
            episode = episode,
            unlockEpisodes = unlockEpisodes,
            unlockOpen = unlockOpen,
            onWatch = onWatch
        )
    }
}
