/*
 * Serializes a PlaybackLibrary, meaning subtitle and audio preferences plus watch-history entries,
 * to a versioned JSON string and parses it back. encode builds version 1, the preferences object
 * and one row per entry, handing titles to CatalogJson and writing missing titles and episodes as
 * JSON null. decode walks the same shape, rebuilds Episode, SeasonSummary and WatchHistoryEntry
 * values, and returns entries newest first. Both directions enforce a 524288-byte limit, and
 * decode rejects bad versions, language tags, entry counts and duplicate ids through require,
 * which throws IllegalArgumentException.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.catalog.CatalogJson
import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.discovery.SeasonSummary
import com.example.hitv.model.catalog.CatalogTitle
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class PlaybackHistoryCodec(
    private val catalog: CatalogJson = CatalogJson(),
) {
    fun encode(data: PlaybackLibrary): String {
        val result = JsonObject()
        // decode accepts only version 1, so a layout change must update both sides.
        result.addProperty("version", 1)
        val prefs = JsonObject()
        prefs.addProperty("subtitles", data.preferences.subtitles)
        prefs.addProperty("audioLanguage", data.preferences.audioLanguage)
        result.add("preferences", prefs)
        val entries = JsonArray()
        data.entries.forEach { entry ->
            entries.add(JsonObject().also { row ->
                row.add("title", entry.title?.let(catalog::encodeTitle) ?: JsonNull.INSTANCE)
                row.addProperty("season", entry.season)
                row.addProperty("positionMs", entry.positionMs)
                row.addProperty("durationMs", entry.durationMs)
                row.addProperty("watched", entry.watched)
                row.addProperty("updatedAt", entry.updatedAt)
                row.addProperty("format", entry.format.name)
                row.add("episode", entry.episode?.let {
                    JsonObject().also { episode ->
                        episode.addProperty("id", it.id)
                        episode.addProperty("number", it.number)
                        episode.addProperty("name", it.name)
                        episode.addProperty("runtime", it.runtimeMinutes)
                    }
                } ?: JsonNull.INSTANCE)
                // Seasons is always written as an array, possibly empty, because decode reads it
                // without a null check.
                row.add("seasons", JsonArray().also { values ->
                    entry.seasons.forEach {
                        values.add(JsonObject().apply {
                            addProperty("number", it.number)
                            addProperty("name", it.name)
                            addProperty("episodeCount", it.episodeCount)
                        })
                    }
                })
            })
        }
        result.add("entries", entries)
        // Stored history is capped at 512 KiB of UTF-8.
        return result.toString().also { require(it.toByteArray().size <= 524288) }
    }

    fun decode(raw: String): PlaybackLibrary {
        // Checked before parsing, so oversized input fails without building a JSON tree.
        require(raw.toByteArray().size <= 524288)
        val root = JsonParser.parseString(raw).asJsonObject
        require(root["version"].asInt == 1)
        val rawPreferences = root.getAsJsonObject("preferences")
        val subtitles = rawPreferences["subtitles"].asString
        val audioLanguage = rawPreferences.optional("audioLanguage")
        val preferences = PlaybackPreferences(subtitles, audioLanguage)
        // Subtitles must be auto, off or a lowercase tag: en and pt-BR pass, EN and english fail.
        require(subtitles in setOf("auto", "off") || language(subtitles))
        require(audioLanguage == null || language(audioLanguage))
        val entries = root.getAsJsonArray("entries").map { element ->
            val entry = element.asJsonObject
            val title = entry["title"].takeIf { !it.isJsonNull }?.asJsonObject?.let {
                // The encoded title must hold a nested title object whose requestedLocale is
                // passed back to CatalogJson.
                catalog.title(it, it.getAsJsonObject("title")["requestedLocale"].asString)
            }
            val episode = entry["episode"].takeIf { !it.isJsonNull }?.asJsonObject?.let {
                // Runtime is stored as a number but read through optional as a string, then toInt;
                // the two slots encode never writes come back null.
                Episode(
                    it["id"].asLong,
                    it["number"].asInt,
                    it.optional("name"),
                    null,
                    null,
                    it.optional("runtime")?.toInt(),
                )
            }
            WatchHistoryEntry(
                title = title,
                season = entry.optional("season")?.toInt(),
                episode = episode,
                seasons = entry.getAsJsonArray("seasons").map {
                    val value = it.asJsonObject
                    SeasonSummary(value["number"].asInt, value.optional("name"), value.optional("episodeCount")?.toInt(), null)
                },
                positionMs = entry["positionMs"].asLong,
                durationMs = entry["durationMs"].asLong,
                watched = entry["watched"].asBoolean,
                updatedAt = entry["updatedAt"].asLong,
                format = StreamKind.valueOf(entry["format"].asString),
            )
        }
        // At most 500 entries, each with a distinct id.
        require(entries.size <= 500 && entries.map { it.id }.distinct().size == entries.size)
        return PlaybackLibrary(entries.sortedByDescending { it.updatedAt }, preferences, true)
    }

    /**
     * Returns null for a missing or JSON null key; numbers come back in string form.
     */
    private fun JsonObject.optional(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.asString

    companion object {
        fun language(value: String): Boolean = Regex("[a-z]{2,3}(-[A-Za-z0-9]{2,8})?").matches(value)
    }
}
