/*
 * Builds the bundled demo source from app assets, picking renditions by stream kind while the id,
 * title and subtitles stay the same.
 */
package com.example.hitv.data.playback

/** The bundled fallback source, played from app assets. */
object OriginalDemo {
    /**
     * Without a kind, the MP4 renditions are used.
     */
    fun source(): PlaybackSource = source(StreamKind.MP4)
    fun source(kind: StreamKind): PlaybackSource {
        val variants = when (kind) {
            // 720p is listed first, so PlaybackAuthorization starts with it as the active
            // rendition.
            StreamKind.MP4 -> listOf(
                VideoVariant("720", "720p", "asset:///watch/demo-720.mp4"),
                VideoVariant("360", "360p", "asset:///watch/demo-360.mp4"),
            )
            // HLS and DASH each have one adaptive entry that carries its kind explicitly.
            StreamKind.HLS -> listOf(
                VideoVariant("adaptive", "Auto", "asset:///watch/hls/master.m3u8", StreamKind.HLS),
            )
            StreamKind.DASH -> listOf(
                VideoVariant("adaptive", "Auto", "asset:///watch/dash/manifest.mpd", StreamKind.DASH),
            )
        }
        return PlaybackSource(
            id = "hitv-motion-study",
            title = "HITV Motion Study",
            credit = "Original HITV animation and synthesized test tones · created for this app · 2026",
            variants = variants,
            subtitles = listOf(
                PlaybackSubtitle("en", "English", "asset:///watch/demo-en.vtt"),
                PlaybackSubtitle("ar", "العربية", "asset:///watch/demo-ar.vtt"),
            ),
            resumeAllowed = true,
            originalDemo = true,
        )
    }
}
