/*
 * Holds the current viewing selection and derives a playback identity and a session key from the
 * chosen title, season and episode.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.catalog.CatalogIssue
import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.discovery.SeasonSummary
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle

data class WatchContext(
    val title: CatalogTitle? = null,
    val seasons: List<SeasonSummary> = emptyList(),
    val season: Int? = null,
    val episode: Episode? = null,
    val episodes: List<Episode> = emptyList(),
    val loadingEpisodes: Boolean = false,
    val episodeIssue: CatalogIssue? = null,
    val demoFormat: StreamKind = StreamKind.MP4,
) {
    /**
     * A TV title yields no identity until both season and episode are chosen; other titles pass
     * them through even when null.
     */
    val identity: CatalogPlaybackId? get() = title?.let { if (it.mediaType == MediaType.TV && (season == null || episode == null)) null else
        CatalogPlaybackId(it.key, season, episode?.number) }
    /**
     * Without a title the key is fixed; with one, season 2 episode 5 gives "<stableId>:2:5", and
     * unset parts print as null.
     */
    val sessionKey: String get() = title?.let { "${it.key.stableId}:$season:${episode?.number}" } ?: "original-demo"
}
