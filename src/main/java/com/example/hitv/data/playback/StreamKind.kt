/*
 * Stream formats, each carrying the MIME type for its media.
 */
package com.example.hitv.data.playback

enum class StreamKind(val mime: String) {
    MP4("video/mp4"),
    HLS("application/x-mpegURL"),
    DASH("application/dash+xml"),
}
