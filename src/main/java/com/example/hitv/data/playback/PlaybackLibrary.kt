/*
 * Snapshot of watch history and playback preferences, with flags for whether loading finished and
 * whether it hit a problem.
 */
package com.example.hitv.data.playback

data class PlaybackLibrary(
    val entries: List<WatchHistoryEntry> = emptyList(),
    val preferences: PlaybackPreferences = PlaybackPreferences(),
    val loaded: Boolean = false,
    val issue: Boolean = false,
) {
    /**
     * Keeps unwatched entries at least 5 s in and not yet at the end, newest first; distinctBy
     * after the sort keeps each group's newest entry, capped at 12.
     */
    val continuing: List<WatchHistoryEntry>
        get() = entries
            .filter { entry ->
                !entry.watched &&
                    entry.positionMs >= 5000L &&
                    entry.durationMs > entry.positionMs
            }
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.group }
            .take(12)
}
