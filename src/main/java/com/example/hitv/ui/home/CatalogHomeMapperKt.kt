/*
 * Formatting helpers for home metadata lines and runtime display.
 */
@file:JvmName("CatalogHomeMapperKt")

package com.example.hitv.ui.home

/**
 * Nulls and blanks are dropped, so ("2019", null, " ", "Drama") gives "2019 · Drama".
 */
internal fun joinHomeMetadata(vararg parts: String?, separator: String = " · "): String {
    return parts
        .filterNotNull()
        .filter { it.isNotBlank() }
        .joinToString(separator)
}

/**
 * 135 gives (2, 15). Null, zero or negative input gives null.
 */
internal fun durationParts(runtimeMinutes: Int?): Pair<Int, Int>? {
    val total = runtimeMinutes?.takeIf { it > 0 } ?: return null
    return total / 60 to total % 60
}
