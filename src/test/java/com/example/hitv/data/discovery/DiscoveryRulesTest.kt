/*
 * Checks the discovery layer's rules by running each component on hand-built inputs. JSON strings
 * built by the helpers are fed to the DiscoveryJson and CatalogJson decoders, to
 * BackendDiscoveryRepository through an in-memory client and cache, and to PersistentUserLibrary
 * through a counting text store. Each test first sets up the input or the backend's answer, then
 * checks both the returned value and what was written to storage.
 */
package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.BackendClient
import com.example.hitv.data.catalog.CatalogContractException
import com.example.hitv.data.catalog.CatalogIssue
import com.example.hitv.data.catalog.CatalogJson
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.LocalizationProvenance
import com.example.hitv.model.catalog.LocalizedText
import java.io.IOException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Discovery jobs rest on: the decoders' contract, the cached home, the library limit and the search history. */
class DiscoveryRulesTest {
    /**
     * One decoder is shared by every test, so each call must receive everything it checks against,
     * such as the requested locale, query, key or season.
     */
    private val json = DiscoveryJson()

    /**
     * Builds localized text whose requested and resolved locales are the same, so a test changes
     * the locale only where a mismatch is the thing being tested.
     */
    private fun text(value: String, locale: String = "en-US") =
        """{"text":"$value","requestedLocale":"$locale","resolvedLocale":"$locale","provenance":"REQUESTED_LOCALE"}"""

    /**
     * The display title is "T" plus the id, so "1" gives "T1". The id is placed inside a JSON
     * string, which lets the "042" case reach the decoder's own id check.
     */
    private fun title(id: String, type: String = "movie", locale: String = "en-US") =
        """{"tmdbId":"$id","mediaType":"$type","title":${text("T$id", locale)},"originalTitle":"T$id","originalLanguage":"en"}"""

    /**
     * Wraps data in the response envelope. The locale appears only inside data, and version,
     * locale and meta.source are the fields a test changes to break the contract.
     */
    private fun envelope(data: String, version: Int = 1, locale: String = "en-US", source: String = "tmdb_live") =
        """{"apiVersion":$version,"data":{"locale":"$locale",$data},"meta":{"stale":false,"source":"$source"}}"""

    /**
     * Builds a pagination block plus items. The next argument is inserted as raw JSON, so "null"
     * means there is no next page and "3" is a number.
     */
    private fun page(number: Int, next: String, vararg items: String) =
        """"pagination":{"page":$number,"pageSize":20,"totalItems":3,"nextPage":$next},"items":[${items.joinToString(",")}]"""

    /**
     * Details with an empty cast and no trailers. The seasons argument is pasted into the array as
     * given.
     */
    private fun details(type: String, id: String, seasons: String) =
        """"title":${title(id, type)},"cast":[],"trailers":[],"seasons":[$seasons],"playback":{"available":true}"""

    /**
     * Titles with ids 1 to count in ascending order, so library(501) ends with id 501, the one
     * title that is not in library(500).
     */
    private fun library(count: Int) = LibraryData((1..count).map {
        CatalogTitle(it.toLong(), MediaType.MOVIE, LocalizedText("T$it", "en-US"), "T$it", "en")
    })

    /**
     * In-memory TextStorage that counts writes, so a test can show that a refused change stored
     * nothing.
     */
    private class Memory(var text: String? = null) : TextStorage {
        var writes = 0
        override fun read() = text
        override fun write(value: String) { writes++; text = value }
    }

    @Test
    fun decodersRejectPayloadsThatBreakTheContract() {
        val movies = CatalogQuery("en-US", MediaType.MOVIE)
        val tv = MediaKey(MediaType.TV, "2001")
        // Each case breaks one rule and should otherwise decode. The two lines after the loop show
        // the same shapes being accepted.
        val rejected = listOf<Pair<String, () -> Any>>(
            "another api version" to { json.home(envelope(""""titles":[]""", version = 2), "en-US") },
            "another locale" to { json.home(envelope(""""titles":[]""", locale = "fr-FR"), "en-US") },
            "a section naming an unknown title" to {
                // The section refers to movie:9, which is not among the envelope's titles.
                json.home(envelope(""""titles":[${title("1")}],"sections":[{"id":"s","mediaType":"movie","category":"popular","keys":["movie:9"]}]"""), "en-US")
            },
            "a page echoing another page" to { json.page(envelope(page(2, "null", title("1"))), movies, 1) },
            "a next page that skips one" to { json.page(envelope(page(1, "3", title("1"))), movies, 1) },
            "a TV title in a movie page" to { json.page(envelope(page(1, "null", title("2001", "tv"))), movies, 1) },
            "details of another title" to { json.details(envelope(details("tv", "2002", "")), tv, "en-US") },
            "a movie with seasons" to {
                // A movie's details must not carry seasons.
                json.details(envelope(details("movie", "1001", """{"seasonNumber":1}""")), MediaKey(MediaType.MOVIE, "1001"), "en-US")
            },
            "another season" to {
                // Season 1 is requested and the reply is season 2.
                json.season(envelope(""""mediaType":"tv","tmdbId":2001,"seasonNumber":2,"episodes":[]"""), tv, 1, "en-US")
            },
            "a genre named for another locale" to {
                // The genre name resolves to fr-FR while en-US is requested.
                json.genres(envelope(""""items":[{"id":18,"mediaType":"tv","name":${text("Drame", "fr-FR")}}]"""), "en-US")
            },
            "catalog: another api version" to { CatalogJson().decode(envelope(""""titles":[]""", version = 2), "en-US") },
            "catalog: an id with a leading zero" to { CatalogJson().decode(envelope(""""titles":[${title("042")}]"""), "en-US") },
            "catalog: a title for another locale" to { CatalogJson().decode(envelope(""""titles":[${title("1", locale = "fr-FR")}]"""), "en-US") },
        )
        // Each case must fail with CatalogContractException in particular, not with some other
        // exception type.
        rejected.forEach { (case, decode) -> assertThrows(case, CatalogContractException::class.java) { decode() } }
        // The same shapes with the contract kept decode, so the rejections above are the cases' own.
        assertEquals(1, json.page(envelope(page(1, "2", title("1"))), movies, 1).data.items.size)
        // The same title with "42" instead of "042" decodes, which shows that only the leading
        // zero is refused.
        assertEquals(1, CatalogJson().decode(envelope(""""titles":[${title("42")}]"""), "en-US").snapshot.titles.size)
    }

    @Test
    fun originalLanguageTextIsAFallbackOnlyInAnotherLocale() {
        // Original-language text counts as a fallback only when its resolved locale differs from
        // the requested one.
        fun original(resolved: String) = LocalizedText("T", "en-US", resolved, LocalizationProvenance.ORIGINAL_LANGUAGE).isFallback
        // "en-us" against "en-US" is not a fallback, so the locale comparison ignores case.
        assertEquals(false, original("en-us"))
        assertEquals(true, original("ja-JP"))
    }

    @Test
    fun homeDropsUnusableSectionsAndShowsEachTitleOnce() {
        // Of these four sections, "unknown" has an unknown category and "tv_only" pairs a movie
        // section with airing_today. "again" lists only title 2, which is already shown.
        val sections = listOf(
            """{"id":"unknown","mediaType":"movie","category":"opera","keys":["movie:2"]}""",
            """{"id":"tv_only","mediaType":"movie","category":"airing_today","keys":["movie:2"]}""",
            """{"id":"top","mediaType":"movie","category":"top_rated","keys":["movie:1","movie:2"]}""",
            """{"id":"again","mediaType":"movie","category":"popular","keys":["movie:2"]}""",
        ).joinToString(",")
        // Title 3 is TV and is listed by no section.
        val decoded = json.home(envelope(""""titles":[${title("1")},${title("2")},${title("3", "tv")}],"sections":[$sections]"""), "en-US")
        val home = decoded.data
        assertEquals(MetadataSource.TMDB_LIVE, decoded.source)
        // Title 1 is featured and so is left out of "top".
        assertEquals(1L, home.featured?.tmdbId)
        // "top" keeps only title 2 and "again" ends up empty and is dropped. The unlisted TV title
        // 3 appears in "extra_tv".
        assertEquals(listOf("top" to listOf(2L), "extra_tv" to listOf(3L)), home.sections.map { s -> s.id to s.titles.map { it.tmdbId } })
        // A meta.source value that is not recognised maps to UNKNOWN and does not fail the decode.
        assertEquals(MetadataSource.UNKNOWN, json.home(envelope(""""titles":[]""", source = "guess"), "en-US").source)
    }

    @Test
    fun homeFallsBackToTheCachedCopyWhenTheBackendFails() = runBlocking<Unit> {
        // The backend's answer can be swapped between calls, so the same repository and cache see
        // a success first and then failures.
        var answer: () -> String = { envelope(""""titles":[${title("1")}]""") }
        val client = object : BackendClient {
            override suspend fun get(path: String, query: Map<String, String>) = answer()
        }
        val entries = mutableMapOf<String, String>()
        val cache = object : ResourceCache {
            override fun read(key: String) = entries[key]
            override fun write(key: String, value: String) { entries[key] = value }
        }
        // The cache is filled only by this repository's own successful fetch.
        val repository = BackendDiscoveryRepository(client, cache)
        assertEquals(MetadataSource.TMDB_LIVE, repository.home("en-US").toList().last().source)
        // Copies the cache after the good fetch so the next failures can be shown to leave it
        // unchanged.
        val saved = entries.toMap()
        // A body that is not JSON is the invalid-response case.
        answer = { "not json" }
        val failed = repository.home("en-US").toList()
        // A failed refresh still emits twice, and both emissions carry the cached home, marked
        // stale.
        assertEquals(listOf(true, true), failed.map { it.stale })
        assertEquals(listOf(1L, 1L), failed.map { it.data?.featured?.tmdbId })
        // The last emission names the cache as its source and gives the reason for the failure.
        assertEquals(listOf(MetadataSource.OFFLINE_CACHE, CatalogIssue.INVALID_RESPONSE), failed.last().run { listOf(source, issue) })
        // A bad body never replaces the good entry; an unreachable backend is a connection issue.
        assertEquals(saved, entries)
        // An IOException from the client is reported as CONNECTION, not as INVALID_RESPONSE.
        answer = { throw IOException() }
        assertEquals(CatalogIssue.CONNECTION, repository.home("en-US").toList().last().issue)
    }

    @Test
    fun libraryHoldsAtMostFiveHundredTitles() = runBlocking<Unit> {
        val codec = LibraryCodec()
        // Storage starts with titles 1 to 500, which is exactly the limit.
        val storage = Memory(codec.encode(library(500)))
        val subject = PersistentUserLibrary(storage)
        val extra = library(501).titles.last()
        // Adding a 501st title throws.
        assertThrows(LibraryLimitException::class.java) { runBlocking { subject.toggle(extra) } }
        // Nothing is stored and the state still holds 500 titles, so the check happens before any
        // change.
        assertEquals(0, storage.writes)
        assertEquals(500, subject.state.value.titles.size)
        // Removing stays possible at the limit, and frees a place for the new title, listed first.
        subject.toggle(subject.state.value.titles.first())
        subject.toggle(extra)
        // The newly added title goes to the front: 501, then 2, the former second title.
        assertEquals(listOf(501L, 2L), subject.state.value.titles.take(2).map { it.tmdbId })
        assertEquals(500, codec.decode(storage.text!!).titles.size)
        // A stored library over the limit is refused rather than loaded.
        assertThrows(IllegalArgumentException::class.java) { codec.decode(codec.encode(library(501))) }
    }

    @Test
    fun searchHistoryKeepsTwentyDistinctTrimmedTerms() = runBlocking<Unit> {
        // Starts with empty storage, so each write counted comes from this test.
        val storage = Memory()
        val subject = PersistentUserLibrary(storage)
        // A blank term and a 151-character term are both ignored without a write.
        subject.rememberSearch("   ")
        subject.rememberSearch("x".repeat(151))
        assertEquals(0, storage.writes)
        (1..25).forEach { subject.rememberSearch(" term $it ") }
        subject.rememberSearch("dune")
        // After "dune" the history is dune, term 25, then term 24 down to term 7. "TERM 25"
        // removes "term 25" regardless of case and goes to the front in its new spelling, giving
        // TERM 25, dune, term 24 and so on, still 20 terms.
        subject.rememberSearch("TERM 25")
        val history = subject.state.value.history
        assertEquals(listOf("TERM 25", "dune", "term 24"), history.take(3))
        assertEquals(20, history.size)
        // The stored copy matches the state after every change.
        assertEquals(history, LibraryCodec().decode(storage.text!!).history)
        // Clearing empties both the state and the stored copy.
        subject.clearHistory()
        assertTrue(subject.state.value.history.isEmpty())
        assertTrue(LibraryCodec().decode(storage.text!!).history.isEmpty())
        // Stored history is held to the same rules when read back.
        val stored = """{"version":1,"titles":[],"history":["  Dune ","","dune","${"y".repeat(151)}","Alien"]}"""
        // "  Dune " is trimmed. The empty string, the duplicate "dune" and the 151-character term
        // are dropped, and the earlier spelling is kept.
        assertEquals(listOf("Dune", "Alien"), LibraryCodec().decode(stored).history)
    }
}
