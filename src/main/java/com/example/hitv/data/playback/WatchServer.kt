/*
 * Holds one playback server entry, and construction throws when the id or label breaks its format.
 */
package com.example.hitv.data.playback

data class WatchServer(val id: String, val label: String, val mode: ServerMode, val status: ServerStatus,
    val formats: List<StreamKind> = emptyList(), val automaticFailover: Boolean = false,
    val progressSupported: Boolean = false) { init { require(validId(id) && label.isNotBlank() && label.length <= 100 && label.all { it >= ' ' && it != 127.toChar() }) }
/**
 * Ids run 1 to 40 characters, lowercase letter first.
 */
companion object { fun validId(id: String) = Regex("[a-z][a-z0-9-]{0,39}").matches(id) } }
