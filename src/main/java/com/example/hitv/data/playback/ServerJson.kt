/*
 * Reads typed fields from Gson objects strictly, throwing IllegalArgumentException when a field is
 * not the exact JSON primitive kind, and uses these readers to check a reply's identity object
 * against the expected catalog id.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.embed.VidSrcEmbedUrls
import com.google.gson.JsonObject

object ServerJson {
    fun string(value: JsonObject, key: String) =
        value[key].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw IllegalArgumentException("Failed requirement.")

    fun boolean(value: JsonObject, key: String) =
        value[key].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
            ?: throw IllegalArgumentException("Failed requirement.")

    /**
     * Only plain non-negative decimal integers pass: a JSON 7 reads as 7, while 7.0, -1 or 07 fail
     * the pattern and throw.
     */
    fun integer(value: JsonObject, key: String) =
        value[key].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asString
            ?.takeIf { it.matches(Regex("""0|[1-9][0-9]*""")) }
            ?.toLong()
            ?: throw IllegalArgumentException("Failed requirement.")

    /**
     * Any thrown failure, including an extra or missing key or a wrongly typed field, makes the
     * match false.
     */
    fun identity(value: JsonObject, expected: CatalogPlaybackId): Boolean = runCatching {
        val identity = VidSrcEmbedUrls.identityJson(expected)
        require(value.keySet() == identity.keySet())
        require(string(value, "mediaType") == identity["mediaType"].asString)
        listOf("tmdbId", "season", "episode").all {
            if (identity[it].isJsonNull) value[it].isJsonNull
            else integer(value, it) == identity[it].asLong
        }
    }.getOrElse { false }
}
