package com.example.hitv.data.playback

/**
 * A resolved, playable source. Without an expiry it never lapses; serverId names the server that
 * resolved it.
 */
data class PlaybackSource(
    val id: String,
    val title: String,
    val credit: String,
    val variants: List<VideoVariant>,
    val subtitles: List<PlaybackSubtitle> = emptyList(),
    val resumeAllowed: Boolean = false,
    val catalogIdentity: CatalogPlaybackId? = null,
    val allowedHosts: Set<String> = emptySet(),
    val originalDemo: Boolean = false,
    val onlineSessionId: String? = null,
    val catalogSessionId: String? = null,
    val publicCatalog: Boolean = false,
    val accountEpoch: Long? = null,
    val serverId: String = "primary",
    val expiresAtSeconds: Long = Long.MAX_VALUE,
)
