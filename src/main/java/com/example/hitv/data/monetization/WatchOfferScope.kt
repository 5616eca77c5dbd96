/*
 * Describes which title and server a watch-offer request targets, and derives a string key and a
 * Gson request body from them.
 */
package com.example.hitv.data.monetization

import com.example.hitv.data.playback.CatalogPlaybackId
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class WatchOfferScope(
    val identity: CatalogPlaybackId?,
    val server: String = "primary",
) {
    init {
        // Server must start with a lowercase letter and hold at most 40 lowercase letters, digits
        // or hyphens.
        require(server.matches(Regex("[a-z][a-z0-9-]{0,39}")))
    }

    val key: String
        get() = identity?.let { id ->
            "${id.key.mediaType.name.lowercase()}:${id.key.contentId}" +
                id.season?.let { season -> ":$season:${id.episode}" }.orEmpty()
        } ?: "original:hitv-motion-study"

    fun body(): JsonObject = JsonObject().apply {
        add(
            "identity",
            identity?.let { id ->
                JsonObject().apply {
                    addProperty("mediaType", id.key.mediaType.name.lowercase())
                    // This cannot overflow because CatalogPlaybackId limits contentId to 15
                    // digits.
                    addProperty("tmdbId", id.key.contentId.toLong())
                    add("season", id.season?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
                    add("episode", id.episode?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
                }
            } ?: JsonNull.INSTANCE,
        )
        addProperty("serverId", server)
    }

}
