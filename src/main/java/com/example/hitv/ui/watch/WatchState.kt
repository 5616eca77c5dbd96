package com.example.hitv.ui.watch

import com.example.hitv.data.playback.PlaybackSource
import com.example.hitv.data.playback.WatchServer

/**
 * Every property has a default, so WatchState() is the starting state: no source, zero position
 * and duration, quality and audio "auto", subtitles "off", server "primary". All properties are
 * vals, so a change means building a new instance, typically with copy().
 */
data class WatchState(
    val source: PlaybackSource? = null,
    val resolving: Boolean = false,
    val unavailable: Boolean = false,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val ended: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val error: WatchError? = null,
    val qualities: List<WatchChoice> = emptyList(),
    val selectedQuality: String = "auto",
    val subtitles: List<WatchChoice> = emptyList(),
    val selectedSubtitle: String = "off",
    val fullscreen: Boolean = false,
    val renderedFrame: Boolean = false,
    val videoHeight: Int = 0,
    val captionText: String = "",
    val audios: List<WatchChoice> = emptyList(),
    val selectedAudio: String = "auto",
    val markedWatched: Boolean = false,
    val storageIssue: Boolean = false,
    val sourceSwitches: Int = 0,
    val activeVariantId: String = "",
    // Stream URL renewals and how many renewal attempts failed.
    val renewals: Int = 0,
    val renewalFailures: Int = 0,
    val renewing: Boolean = false,
    // Server switcher: the servers for this title (empty until fetched),
    // their fetch progress/failure, the id of the selected server
    // ("primary" by default), and the ids that failed during this watch.
    val servers: List<WatchServer> = emptyList(),
    val serversLoading: Boolean = false,
    val serversError: Boolean = false,
    val selectedServerId: String = "primary",
    val failedServers: Set<String> = emptySet(),
    val serverSwitches: Int = 0,
)

/** One entry of a quality, subtitle or audio menu: the id handed back to the view model and its label. */
data class WatchChoice(val id: String, val label: String)
