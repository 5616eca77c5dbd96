/*
 * Subtitle setting, default "auto", and an optional audio language, null when unset.
 */
package com.example.hitv.data.playback

data class PlaybackPreferences(
    val subtitles: String = "auto",
    val audioLanguage: String? = null,
)
