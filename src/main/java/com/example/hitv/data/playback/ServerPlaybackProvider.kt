/*
 * Renewable provider that can also resolve a catalog id on a named server.
 */
package com.example.hitv.data.playback

interface ServerPlaybackProvider : RenewablePlaybackProvider {
    suspend fun resolveServer(
        identity: CatalogPlaybackId,
        server: String,
    ): PlaybackResult
}
