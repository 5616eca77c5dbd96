/*
 * Suspending contract that resolves a catalog playback id to a PlaybackResult.
 */
package com.example.hitv.data.playback

interface PlaybackProvider {
    suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult
}
