/*
 * A suspending wrapper that returns whatever the history repository's load produces.
 */
package com.example.hitv

import com.example.hitv.data.playback.PlaybackHistoryRepository

internal suspend fun loadPlaybackHistory(repository: PlaybackHistoryRepository) = repository.load()
