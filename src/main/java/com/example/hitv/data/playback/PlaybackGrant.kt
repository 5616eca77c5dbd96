/*
 * Permits playback only with a non-blank reference, expiry strictly after now, and the title's
 * media type included.
 */
package com.example.hitv.data.playback

import com.example.hitv.model.MediaType

data class PlaybackGrant(
    val reference: String,
    val expiresAtSeconds: Long,
    val mediaTypes: Set<MediaType>,
) {
    fun permits(identity: CatalogPlaybackId, now: Long): Boolean =
        reference.isNotBlank() && expiresAtSeconds > now && identity.key.mediaType in mediaTypes
}
