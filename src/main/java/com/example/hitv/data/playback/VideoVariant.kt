/*
 * Describes one stream variant, which is available when it has no expiry or expires after the
 * given second.
 */
package com.example.hitv.data.playback

data class VideoVariant(
    val id: String,
    val label: String,
    val uri: String,
    val kind: StreamKind = StreamKind.MP4,
    val expiresAtSeconds: Long? = null
){ fun available(nowSeconds: Long) = expiresAtSeconds == null || expiresAtSeconds > nowSeconds }
