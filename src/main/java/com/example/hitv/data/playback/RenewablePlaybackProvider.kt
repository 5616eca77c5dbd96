package com.example.hitv.data.playback

/**
 * A provider whose sources can be checked against the current session and renewed before they
 * expire.
 */
interface RenewablePlaybackProvider : PlaybackProvider {
    fun isCurrent(source: PlaybackSource): Boolean
    suspend fun renew(identity: CatalogPlaybackId, current: PlaybackSource): PlaybackResult
}
