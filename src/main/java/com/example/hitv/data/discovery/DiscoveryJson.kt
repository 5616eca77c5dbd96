package com.example.hitv.data.discovery

import com.example.hitv.model.MediaType
import com.google.gson.JsonObject

/**
 * Missing keys, JSON null and blank strings all yield null.
 */
internal fun JsonObject.text(key: String): String? = get(key)
    ?.takeIf { !it.isJsonNull }
    ?.asString
    ?.takeIf(String::isNotBlank)

/**
 * JSON null yields null; non-numeric values make asInt throw.
 */
internal fun JsonObject.integer(key: String): Int? = get(key)
    ?.takeIf { !it.isJsonNull }
    ?.asInt

internal fun MediaType.wire(): String = when (this) {
    MediaType.MOVIE -> "movie"
    MediaType.TV -> "tv"
}
