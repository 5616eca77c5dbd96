/*
 * Resolution outcome: a ready source, a ProviderIssue failure, or nothing available.
 */
package com.example.hitv.data.playback

sealed interface PlaybackResult {
    data class Ready(val source: PlaybackSource) : PlaybackResult
    data class Failed(val issue: ProviderIssue) : PlaybackResult
    data object Unavailable : PlaybackResult
}
