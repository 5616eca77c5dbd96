/*
 * Records a saved playback position for a catalog title or the demo clip, validates its bounds on
 * construction, and derives keys for storage and grouping.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.discovery.SeasonSummary
import com.example.hitv.model.catalog.CatalogTitle

data class WatchHistoryEntry(
    val title: CatalogTitle? = null,
    val season: Int? = null,
    val episode: Episode? = null,
    val seasons: List<SeasonSummary> = emptyList(),
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val watched: Boolean = false,
    val updatedAt: Long = 0,
    val format: StreamKind = StreamKind.MP4
) {
    init {
        // Position and duration must lie between zero and one year, and a zero duration skips the
        // check that position fits within duration.
        require(positionMs >= 0 && positionMs <= MAX_DURATION &&
            durationMs >= 0 && durationMs <= MAX_DURATION &&
            (durationMs == 0L || positionMs <= durationMs))
        require(updatedAt >= 0 && seasons.size <= 100)
        // Demo entries must carry no season, episode or seasons, while catalog entries construct
        // their CatalogPlaybackId during init.
        if (title == null) require(season == null && episode == null && seasons.isEmpty())
        else identity
    }
    val identity: CatalogPlaybackId? get() = title?.let { CatalogPlaybackId(it.key, season, episode?.number) }
    /**
     * Episodes of one title get distinct ids, such as catalog:<stableId>:1:3, but share one group
     * key.
     */
    val id: String get() = identity?.let { "catalog:${it.key.stableId}:${it.season}:${it.episode}" } ?: "demo:motion-study"
    val group: String get() = title?.key?.stableId ?: "demo:motion-study"
    companion object {
        /**
         * One year in milliseconds: 365 × 86,400,000 = 31,536,000,000.
         */
        const val MAX_DURATION = 365L * 24 * 60 * 60 * 1_000
    }
}
