/*
 * Exercises ArticleJson's parsing of article pages and single articles against the contract, then
 * BackendArticleRepository's flows over a fake client and an in-memory cache. The helpers build
 * JSON text from parts: text() a localized string, item() a list entry with extra fields appended,
 * envelope() the versioned wrapper with locale and stale flag, and page() and detail() the two
 * payloads. rejected() turns a CatalogContractException into true, so any other exception still
 * fails the test. Repository tests read each flow to completion and compare every ArticleResource
 * it emits.
 */
package com.example.hitv.data.articles

import com.example.hitv.data.catalog.BackendClient
import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.catalog.CatalogContractException
import com.example.hitv.data.discovery.ResourceCache
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ArticleJson's contract checks, and how BackendArticleRepository turns replies and failures into resources. */
class ArticleJsonTest {
    private val json = ArticleJson()

    /**
     * Provenance follows from the locales: text("T", "fr-FR", "en-US") gets FALLBACK_LOCALE, equal
     * locales get REQUESTED_LOCALE.
     */
    private fun text(t: String, requested: String = "en-US", resolved: String = requested) =
        """{"text":"$t","requestedLocale":"$requested","resolvedLocale":"$resolved",""" +
            """"provenance":"${if (requested == resolved) "REQUESTED_LOCALE" else "FALLBACK_LOCALE"}"}"""

    /**
     * extra is spliced in right after publishedAt, so it must begin with a comma.
     */
    private fun item(slug: String, extra: String = "", locale: String = "en-US", title: String = text("Title $slug", locale)) =
        """{"slug":"$slug","title":$title,"excerpt":${text("Excerpt", locale)},"author":"A","publishedAt":1700000000$extra}"""

    private fun envelope(data: String, locale: String = "en-US", stale: String = "false", version: String = "1") =
        """{"apiVersion":$version,"data":{"locale":"$locale",$data},"meta":{"stale":$stale}}"""

    /**
     * pages defaults to the ceiling of total over size: total 5 and size 2 give (5 + 1) / 2 = 3.
     * With size 0 this default would divide by zero.
     */
    private fun page(page: Int, size: Int, total: Int, next: Int?, vararg items: String, pages: Int = (total + size - 1) / size) =
        envelope(""""pagination":{"page":$page,"pageSize":$size,"totalItems":$total,"totalPages":$pages,"nextPage":$next},"items":[${items.joinToString(",")}]""")

    /**
     * The body text P1 enters through item's extra, ahead of the caller's own extra fields.
     */
    private fun detail(extra: String = "", slug: String = "s", locale: String = "en-US", title: String = text("T", locale)) =
        envelope(""""article":${item(slug, ""","body":${text("P1", locale)}$extra""", locale, title)}""", locale)

    /**
     * Only CatalogContractException counts as a rejection; any other exception propagates and
     * fails the test.
     */
    private fun rejected(block: () -> Unit) = try {
        block()
        false
    } catch (e: CatalogContractException) {
        true
    }

    private fun rejectedPage(raw: String, page: Int = 1) = rejected { json.page(raw, "en-US", page) }

    private fun article(extra: String) = json.detail(detail(extra), "en-US", "s").data

    @Test
    fun pageChecksPagination() {
        // Page 2 of 3 with next page 3 is consistent and passes.
        val middle = json.page(page(2, 2, 5, 3, item("a"), item("b")), "en-US", 2)
        assertEquals(listOf("a", "b"), middle.data.items.map { it.slug })
        assertEquals(3, middle.data.nextPage)
        assertEquals(5, middle.data.total)
        assertFalse(middle.stale)
        assertNull(json.page(page(3, 2, 5, null, item("e")), "en-US", 3).data.nextPage)
        // Total 0 with size 10 gives pages (0 + 9) / 10 = 0: an empty list that is accepted.
        assertTrue(json.page(page(1, 10, 0, null), "en-US", 1).data.items.isEmpty())
        assertTrue(json.page(page(1, 10, 1, null, item("a")).replace("\"stale\":false", "\"stale\":true"), "en-US", 1).stale)
        assertTrue(rejectedPage(page(1, 2, 5, 2, item("a")), page = 2)) // echoes another page
        assertTrue(rejectedPage(page(2, 2, 5, null, item("a")), page = 2)) // more remain, no next page
        assertTrue(rejectedPage(page(3, 2, 5, 4, item("a")), page = 3)) // next page after the last
        // The stated totalPages of 2 disagrees with total 5 over size 2, which is 3.
        assertTrue(rejectedPage(page(1, 2, 5, 2, item("a"), pages = 2)))
        assertTrue(rejectedPage(page(1, 1, 5, 2, item("a"), item("b")))) // more items than pageSize
        assertTrue(rejectedPage(page(1, 2, 1, null, item("a"), item("b")))) // more items than total
        assertTrue(rejectedPage(page(1, 2, 5, 2, item("a"), item("a")))) // repeated slug
        // A pageSize of 101 is refused even though the rest of the page is consistent.
        assertTrue(rejectedPage(page(1, 101, 5, null, item("a"))))
        // pages is passed explicitly because the default would divide by the size of 0.
        assertTrue(rejectedPage(page(1, 0, 0, null, pages = 0)))
    }

    @Test
    fun slugAndLocaleChecks() {
        assertTrue(ArticleIdentity.valid("a".repeat(120)))
        // The slug is the failure message, so a failing case names itself.
        for (slug in listOf("", "a".repeat(121), "a/b", "a b", "é", "../x")) assertFalse(slug, ArticleIdentity.valid(slug))
        assertEquals("P1", json.detail(detail(), "en-US", "s").data.body?.text)
        assertTrue(rejected { json.detail(detail(slug = "other"), "en-US", "s") }) // another article than asked for
        // A malformed slug is refused even when it matches the one asked for.
        assertTrue(rejected { json.detail(detail(slug = "a/b"), "en-US", "a/b") })
        assertTrue(rejectedPage(page(1, 2, 1, null, item("a".repeat(121)))))
        // The response's locale, and each text's requested locale, must be the one asked for, in resolved form.
        assertTrue(rejected { json.detail(detail(locale = "fr-FR"), "en-US", "s") })
        // Asking with "en" while the response and its texts carry "en-US" is refused.
        assertTrue(rejected { json.detail(detail(), "en", "s") })
        assertTrue(rejected { json.detail(detail(title = text("T", "fr-FR")), "en-US", "s") })
        // Requested en-US and resolved xx-YY make a FALLBACK_LOCALE text that is still refused.
        assertTrue(rejected { json.detail(detail(title = text("T", resolved = "xx-YY")), "en-US", "s") })
        // A fallback text is accepted, and a stated language must match what the title resolved to.
        val fallback = text("T", "fr-FR", "en-US")
        // Asked in fr-FR, the title falls back to en-US and the stated language en-US agrees with
        // it, so the article parses with isFallback true.
        val french = json.detail(detail(""","language":"en-US"""", locale = "fr-FR", title = fallback), "fr-FR", "s").data
        assertEquals(true, french.title.isFallback)
        assertTrue(rejected { json.detail(detail(""","language":"fr-FR"""", locale = "fr-FR", title = fallback), "fr-FR", "s") })
    }

    @Test
    fun rejectedPayloadsAndDroppedParts() {
        val good = detail()
        assertTrue(rejected { json.detail("not json", "en-US", "s") })
        assertTrue(rejected { json.detail(good.replace("\"apiVersion\":1", "\"apiVersion\":2"), "en-US", "s") })
        assertTrue(rejected { json.detail(good.replace("\"stale\":false", "\"stale\":\"no\""), "en-US", "s") })
        // Spaces appended after valid JSON push it past MAX_BYTES, so the limit applies to the raw
        // text and not only to what it parses to.
        assertTrue(rejected { json.detail(good + " ".repeat(ArticleJson.MAX_BYTES), "en-US", "s") })
        // Each extra goes into an otherwise valid article, which must then fail: a draft status, a
        // sports or null category, a featured image with another key or with no alt.
        val refused = listOf(
            ""","status":"draft"""", ""","category":"sports"""", ""","category":null""",
            ""","featuredImage":{"key":"elsewhere","credit":"C"}""", ""","featuredImage":{"key":"discovery"}""",
        )
        for (extra in refused) assertTrue(extra, rejected { article(extra) })
        // Each value replaces publishedAt: negative, fractional, exponent and quoted forms are
        // refused, and so is the large integer.
        for (date in listOf("-1", "1.5", "1e3", "\"1\"", "253402300800")) {
            assertTrue(date, rejected { json.detail(good.replace("1700000000", date), "en-US", "s") })
        }
        // A blank author is refused, whereas a blank attribution below just becomes null.
        assertTrue(rejected { json.detail(good.replace("\"author\":\"A\"", "\"author\":\" \""), "en-US", "s") })
        // Absent or odd optional parts default or drop instead of failing the article.
        val plain = article("")
        assertEquals("editorial", plain.category)
        assertNull(plain.subject)
        assertNull(article(""","attribution":"  """").attribution)
        // A person subject and a zero id both drop the subject; a tv id of 2001 becomes a MediaKey
        // holding the string "2001".
        assertNull(article(""","subject":{"mediaType":"person","tmdbId":5}""").subject)
        assertNull(article(""","subject":{"mediaType":"tv","tmdbId":0}""").subject)
        assertEquals(MediaKey(MediaType.TV, "2001"), article(""","subject":{"mediaType":"tv","tmdbId":2001}""").subject)
        // Only a tmdb-sourced path without ".." yields a poster path; the other two are dropped.
        assertEquals("/p.jpg", article(""","image":{"source":"tmdb","path":"/p.jpg"}""").tmdbPosterPath)
        assertNull(article(""","image":{"source":"tmdb","path":"/../p.jpg"}""").tmdbPosterPath)
        assertNull(article(""","image":{"source":"web","path":"/p.jpg"}""").tmdbPosterPath)
        // A blank alt text becomes null while the key and credit stay.
        val art = article(""","featuredImage":{"key":"discovery","alt":${text(" ")},"credit":"C"}""").featuredImage
        assertEquals(ArticleFeaturedImage("discovery", null, "C"), art)
    }

    @Test
    fun repositoryKeepsSavedCopyExceptForMissingArticle() = runBlocking {
        val stored = mutableMapOf<String, String>()
        // The cache is a plain map shared by every flow below, so what one call stores is what the
        // next starts from.
        val cache = object : ResourceCache {
            override fun read(key: String) = stored[key]
            override fun write(key: String, value: String) { stored[key] = value }
        }
        val asked = mutableListOf<String>()
        var reply: () -> String = { page(1, 10, 1, null, item("a")) }
        val client = object : BackendClient {
            // The call is recorded only after reply returns, so failing replies leave asked
            // unchanged.
            override suspend fun get(path: String, query: Map<String, String>) = reply().also { asked += "$path $query" }
        }
        // Unconfined runs the repository's work in the collecting coroutine, so toList() sees
        // every emission in order.
        val repository = BackendArticleRepository(client, cache, dispatcher = Dispatchers.Unconfined)
        // saved is what the first reply parses to, and what the cache should hold from here on.
        val saved = json.page(reply(), "en-US", 1).data
        // With an empty cache the flow emits a bare loading state and then the fresh page.
        assertEquals(listOf(ArticleResource<ArticlePage>(loading = true), ArticleResource(saved)), repository.page("en-US", 1).toList())
        // The query adds pageSize 10 and v=2 to the locale and page.
        assertEquals(listOf("/api/v1/articles {locale=en-US, page=1, pageSize=10, v=2}"), asked)
        val failures = mapOf(
            BackendHttpException(500) to ArticleIssue.SERVICE,
            IOException() to ArticleIssue.CONNECTION,
            CatalogContractException() to ArticleIssue.INVALID_RESPONSE,
        )
        // With a cached copy, each failure first emits the copy marked loading and stale, then the
        // copy marked stale with that failure's issue.
        for ((failure, issue) in failures) {
            reply = { throw failure }
            assertEquals(
                listOf(ArticleResource(saved, loading = true, stale = true), ArticleResource(saved, stale = true, issue = issue)),
                repository.page("en-US", 1).toList(),
            )
        }
        // A reply that fails its checks is not stored over the saved copy.
        reply = { page(1, 10, 1, 2, item("b")) }
        // The page states nextPage 2 with only one item in total, so it fails its checks.
        assertEquals(ArticleIssue.INVALID_RESPONSE, repository.page("en-US", 1).toList().last().issue)
        // A 404 drops the saved copy from the result.
        reply = { throw BackendHttpException(404) }
        // The loading emission still carries saved, which shows the invalid reply was not cached;
        // the final emission carries no data.
        assertEquals(
            listOf(ArticleResource(saved, loading = true, stale = true), ArticleResource(issue = ArticleIssue.NOT_FOUND)),
            repository.page("en-US", 1).toList(),
        )
        reply = { detail() }
        // Only the request path and query are checked here.
        repository.detail("en-US", "s").toList()
        assertEquals("/api/v1/articles/s {locale=en-US, v=2}", asked.last())
        // The slug is checked when detail is called, before any collection, so the exception comes
        // from the call itself.
        assertThrows(IllegalArgumentException::class.java) { repository.detail("en-US", "../s") }
        // Makes the block return Unit, as JUnit expects of a test method, instead of the Throwable
        // from assertThrows.
        Unit
    }
}
