/*
 * Describes one resolved embed: its page URL, the origins it may load resources from and its
 * expiry in seconds, with optional identity, account epoch, backend authorization and owned-video
 * details.
 */
package com.example.hitv.data.embed

import com.example.hitv.data.playback.CatalogPlaybackId

data class EmbedDescriptor(
    val url: String,
    val resourceOrigins: Set<String>,
    val expiresAtSeconds: Long,
    val originalDemo: Boolean = false,
    val identity: CatalogPlaybackId? = null,
    val accountEpoch: Long? = null,
    val serverId: String = SERVER_ID,
    val backendAuthorized: Boolean = false,
    val ownedVideo: OwnedEmbedVideo? = null,
    val expiresElapsedRealtimeMillis: Long? = null,
    val serverExpiresAtSeconds: Long? = null
) {
    companion object {
        const val SERVER_ID = "vidsrc-mov"
    }
}
