/*
 * Checks that PlaybackHistoryCodec turns a PlaybackLibrary into stored text and back. It also
 * checks which stored texts decode refuses: another version, bad language tags, duplicate ids,
 * more than 500 entries or more than 512 KiB. A movie, a TV episode and an entry with no title are
 * encoded and then decoded, and the decoded entries are compared through view, because
 * CatalogTitle cannot be compared directly.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.catalog.CatalogJson
import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.discovery.SeasonSummary
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogImageReference
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.LocalizationProvenance
import com.example.hitv.model.catalog.LocalizedText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stored watch history (playback/progress-v1.json): its round trip and what decode refuses. */
class PlaybackHistoryCodecTest {
    /**
     * The codec holds nothing between calls, so encode and decode can be called in any order.
     */
    private val codec = PlaybackHistoryCodec()

    /**
     * The poster and backdrop paths derive from the id, so two titles never share images.
     */
    private fun title(id: Long, type: MediaType = MediaType.MOVIE, name: String = "Title $id") = CatalogTitle(
        tmdbId = id, mediaType = type,
        title = LocalizedText(name, "en", "en", LocalizationProvenance.REQUESTED_LOCALE),
        originalTitle = name, originalLanguage = "en",
        poster = CatalogImageReference("/p$id.jpg"), backdrop = CatalogImageReference("/b$id.jpg"),
    )

    /**
     * Each repeat of the title is a multi-byte UTF-8 word plus a space, so the encoded text has
     * far more bytes than characters.
     */
    private val movie = WatchHistoryEntry(title(1001, name = "العربية ".repeat(500)), positionMs = 5_000,
        durationMs = 7_200_000, updatedAt = 200)
    /**
     * A TV entry with a season, an episode, summaries for both seasons and the HLS format.
     */
    private val episode = WatchHistoryEntry(title(2001, MediaType.TV), season = 1,
        episode = Episode(501, 3, "Pilot", null, null, 42),
        seasons = listOf(SeasonSummary(1, "Season 1", 8, null), SeasonSummary(2, null, null, null)),
        positionMs = 60_000, durationMs = 2_520_000, updatedAt = 300, format = StreamKind.HLS)
    /**
     * An entry with no title, marked watched at its full duration, with the DASH format.
     */
    private val demo = WatchHistoryEntry(positionMs = 30_000, durationMs = 30_000, watched = true, updatedAt = 100,
        format = StreamKind.DASH)
    /**
     * The entries are stored oldest first (100, 200, 300), so the decoded order cannot just repeat
     * the stored order. The final argument sets loaded to true.
     */
    private val library = PlaybackLibrary(listOf(demo, movie, episode), PlaybackPreferences("pt-BR", "ar"), true)

    /** CatalogTitle has no equals: its stored form stands for it. */
    private fun view(entry: WatchHistoryEntry) = listOf(entry.title?.let(CatalogJson()::encodeTitle), entry.id, entry.season,
        entry.episode, entry.seasons, entry.positionMs, entry.durationMs, entry.watched, entry.updatedAt, entry.format)

    @Test
    fun roundTripKeepsEntriesNewestFirst() {
        // Round trip: encode, then decode the result.
        val decoded = codec.decode(codec.encode(library))
        assertEquals(library.preferences, decoded.preferences)
        assertTrue(decoded.loaded)
        // Decoded entries are sorted by updatedAt from newest to oldest: episode (300), movie
        // (200), demo (100).
        assertEquals(listOf(episode, movie, demo).map(::view), decoded.entries.map(::view))
    }

    @Test
    fun decodeRejectsBadHistory() {
        // The valid text that the version case edits.
        val raw = codec.encode(library)
        // Checks that the version marker is present before it is replaced.
        assertTrue(raw.contains("\"version\":1"))
        // encode accepts each of these libraries, so each rule is enforced only when decoding. The
        // cases are uppercase "EN", "en_US" with an underscore, and id 1001 stored twice.
        val rejected = mapOf(
            "version 2" to raw.replace("\"version\":1", "\"version\":2"),
            "subtitles tag" to codec.encode(library.copy(preferences = PlaybackPreferences("EN"))),
            "audio tag" to codec.encode(library.copy(preferences = PlaybackPreferences("off", "en_US"))),
            "duplicate ids" to codec.encode(library.copy(entries = listOf(movie, demo, movie.copy(updatedAt = 250)))),
        )
        // Each case must fail with IllegalArgumentException.
        rejected.forEach { (case, text) -> assertThrows(case, IllegalArgumentException::class.java) { codec.decode(text) } }
        // At most 500 entries.
        val entries = (1L..501L).map { WatchHistoryEntry(title(it), updatedAt = it) }
        // 500 entries decode, which is exactly the limit.
        assertEquals(500, codec.decode(codec.encode(PlaybackLibrary(entries.take(500)))).entries.size)
        val tooMany = codec.encode(PlaybackLibrary(entries))
        assertThrows(IllegalArgumentException::class.java) { codec.decode(tooMany) }
    }

    @Test
    fun historyIsCappedAt512KiBOfUtf8() {
        // The Arabic title makes bytes outnumber characters, so a count of characters would let the last case through.
        val raw = codec.encode(library)
        // Pads the text with spaces to exactly 524,288 bytes, counted in UTF-8.
        val atLimit = raw + " ".repeat(524_288 - raw.toByteArray().size)
        assertEquals(3, codec.decode(atLimit).entries.size)
        // One more space takes it to 524,289 bytes, and decode refuses it.
        assertThrows(IllegalArgumentException::class.java) { codec.decode("$atLimit ") }
        // encode also refuses a library whose text would be over the limit.
        val huge = WatchHistoryEntry(title(1002, name = "x".repeat(524_288)))
        assertThrows(IllegalArgumentException::class.java) { codec.encode(PlaybackLibrary(listOf(huge))) }
    }
}
