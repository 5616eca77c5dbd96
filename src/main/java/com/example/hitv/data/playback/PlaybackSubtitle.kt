package com.example.hitv.data.playback

data class PlaybackSubtitle(
    val language: String,
    val label: String,
    val uri: String,
    val mimeType: String = "text/vtt",
) {
    companion object {
        /** Text formats the player parses on its own. */
        val supportedMimeTypes = setOf("text/vtt", "application/x-subrip", "application/ttml+xml")
    }
}
