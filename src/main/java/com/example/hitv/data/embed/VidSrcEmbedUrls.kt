/*
 * Validates a catalog playback identity and turns it into either a movie or TV embed address on a
 * fixed origin, or a JSON object with the same fields. forIdentity checks validIdentity first, so
 * an identity that fails the check throws IllegalArgumentException instead of producing a URL.
 */
package com.example.hitv.data.embed

import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.model.MediaType
import com.google.gson.JsonNull
import com.google.gson.JsonObject

object VidSrcEmbedUrls {
    const val ORIGIN = "https://vidsrc.mov"

    /**
     * contentId must be 1 to 15 digits with no leading zero, so toLong stays within Long range. A
     * movie must have no season or episode. For other media, a missing season or episode counts as
     * 0 and fails the check, so season 3, episode 12 passes and season 10000 fails.
     */
    fun validIdentity(identity: CatalogPlaybackId): Boolean =
        identity.key.contentId.matches(Regex("[1-9][0-9]{0,14}")) &&
        if (identity.key.mediaType == MediaType.MOVIE) {
            identity.season == null && identity.episode == null
        } else {
            (identity.season ?: 0) in 1..<10_000 && (identity.episode ?: 0) in 1..<100_000
        }

    fun forIdentity(identity: CatalogPlaybackId): String {
        require(validIdentity(identity))
        return if (identity.key.mediaType == MediaType.MOVIE) {
            "$ORIGIN/embed/movie/${identity.key.contentId}"
        } else {
            "$ORIGIN/embed/tv/${identity.key.contentId}/${identity.season}/${identity.episode}"
        }
    }

    fun identityJson(identity: CatalogPlaybackId): JsonObject = JsonObject().apply {
        addProperty("mediaType", if (identity.key.mediaType == MediaType.MOVIE) "movie" else "tv")
        // This method does not call validIdentity, so a contentId that is not numeric makes toLong
        // throw NumberFormatException.
        addProperty("tmdbId", identity.key.contentId.toLong())
        identity.season?.let { addProperty("season", it) } ?: add("season", JsonNull.INSTANCE)
        identity.episode?.let { addProperty("episode", it) } ?: add("episode", JsonNull.INSTANCE)
    }
}
