/*
 * Identifies a catalog title to play, optionally down to one episode, and rejects malformed ids
 * when constructed.
 */
package com.example.hitv.data.playback

import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType

data class CatalogPlaybackId(
    val key: MediaKey,
    val season: Int? = null,
    val episode: Int? = null,
) {
    init {
        require(key.contentId.matches(Regex("[1-9][0-9]{0,14}")))
        require(
            when (key.mediaType) {
                MediaType.MOVIE -> season == null && episode == null
                else -> season in 0..9999 && episode in 1..99999
            },
        )
    }

}
