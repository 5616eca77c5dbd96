/*
 * Checks how LocalProviderUnlocks validates the backend's replies for provider availability, offer
 * sessions and reveals. Every request goes through an OkHttp interceptor that records it in sent
 * and answers with the reply the test last set through answer. The tests check the returned values
 * and the recorded requests, including the case where no request was sent at all. Sessions created
 * through create are stored under a temporary folder, and saved reads them back.
 */
package com.example.hitv.data.monetization

import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * LocalProviderUnlocks' response rules. The client handed to it answers every call with the
 * crafted reply below instead of reaching a server (AtomicFile storage needs Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
class LocalProviderUnlocksTest {
    /**
     * Gives each test a fresh folder, so sessions stored by one test are never seen by another.
     */
    @get:Rule val folder = TemporaryFolder()
    private val key = MediaKey(MediaType.MOVIE, "1001")
    /**
     * A 32-character session id and a 64-character token. A token with the wrong length, like
     * "short", is refused.
     */
    private val id = "a".repeat(32)
    /**
     * The token is sent as the Bearer credential when a stored session is refreshed.
     */
    private val token = "b".repeat(64)
    /**
     * Times are in whole seconds, to match the expiresAt values in replies and sessions.
     */
    private fun now() = System.currentTimeMillis() / 1000
    private val sent = mutableListOf<Request>()
    /**
     * If a test triggers a request before setting a reply, it fails with this message instead of
     * hanging.
     */
    private var reply: (Request) -> Response = { error("no reply set") }
    /**
     * Built lazily so that folder.root is read inside the test, after the rule has created the
     * folder.
     */
    private val unlocks by lazy {
        // The interceptor never calls proceed, so nothing leaves the process. Every request is
        // recorded before the reply is built.
        val client = OkHttpClient.Builder().addInterceptor { chain -> sent += chain.request(); reply(chain.request()) }.build()
        // The base URL combined with each path gives the full URLs that the tests check.
        LocalProviderUnlocks("https://api.backend.example", folder.root, client)
    }

    /**
     * Builds a raw reply with any status code, content type and body, used for error codes, wrong
     * types and oversized bodies.
     */
    private fun answer(code: Int = 200, type: String = "application/json; charset=utf-8", body: String) {
        reply = { request ->
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("-")
                .header("Content-Type", type).body(body.toResponseBody()).build()
        }
    }
    /**
     * Wraps data in the apiVersion envelope as a 200 JSON reply.
     */
    private fun answer(data: JsonObject, apiVersion: Int = 1) =
        answer(body = JsonObject().apply { addProperty("apiVersion", apiVersion); add("data", data) }.toString())

    /**
     * Builds a Gson object from name-value pairs. Values of any other type are skipped.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (name, value) ->
            when (value) {
                is Number -> addProperty(name, value)
                is Boolean -> addProperty(name, value)
                is String -> addProperty(name, value)
                is List<*> -> add(name, JsonArray().apply { value.forEach { if (it is String) add(it) else add(it as JsonObject) } })
                // A null becomes a JSON null, which is how a reply leaves out an image, offer
                // link, logo or reveal link.
                null -> add(name, null)
            }
        }
    }
    /**
     * By default this echoes the request for movie:1001 in US, with two providers.
     */
    private fun availability(contentKey: String = "movie:1001", country: String = "US", available: Boolean = true, count: Int = 2) =
        json("contentKey" to contentKey, "country" to country, "available" to available, "providerCount" to count)
    /**
     * By default an offer has neither an image nor a link, so only the tests that set them see any
     * URL filtering.
     */
    private fun offer(n: Int, verified: Boolean = false, title: String = "Offer $n", imageUrl: String? = null, offerUrl: String? = null) =
        json("id" to "offer-$n", "title" to title, "summary" to "Do task $n", "verified" to verified, "imageUrl" to imageUrl, "offerUrl" to offerUrl)
    /**
     * By default the session is valid for ten minutes, with none of its two required offers
     * verified.
     */
    private fun progress(verified: Int = 0, unlocked: Boolean = false, offers: List<JsonObject> = listOf(offer(1), offer(2)), sessionId: String = id, required: Int = 2, expiresAt: Long = now() + 600, sessionToken: String = token) =
        json("sessionId" to sessionId, "sessionToken" to sessionToken, "expiresAt" to expiresAt, "contentKey" to "movie:1001", "country" to "US",
            "required" to required, "offers" to offers, "verified" to verified, "unlocked" to unlocked)
    private fun provider(id: Int, name: String = "Provider $id", logo: String? = null, kinds: List<String> = listOf("subscription")) =
        json("id" to id, "name" to name, "logo" to logo, "kinds" to kinds)
    private fun reveal(link: String? = null, providers: List<JsonObject> = listOf(provider(1)), country: String = "US") =
        json("contentKey" to "movie:1001", "country" to country, "link" to link, "providers" to providers)
    /**
     * A live session with the test's id and token, valid for 600 seconds.
     */
    private val session get() = OfferSession(id, token, now() + 600)
    /**
     * IllegalArgumentException is the error for a reply or argument that breaks the rules.
     */
    private fun rejects(block: suspend () -> Unit) = assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }
    /**
     * DemoOfferException is the error for an HTTP failure or an expired session, and its expired
     * flag tells the two apart.
     */
    private fun failsWith(block: suspend () -> Unit) = assertThrows(DemoOfferException::class.java) { runBlocking { block() } }

    @Test
    fun transportAcceptsOnlyAnApiReply() {
        // A 500 error is not an expiry.
        answer(code = 500, body = "{}")
        assertFalse(failsWith { unlocks.availability(key, "US") }.expired)
        answer(code = 410, body = "{}")
        // A 410 status is reported as expired.
        assertTrue(failsWith { unlocks.availability(key, "US") }.expired)
        val good = JsonObject().apply { addProperty("apiVersion", 1); add("data", availability()) }.toString()
        // A valid body is refused if its content type is not JSON.
        answer(type = "text/html", body = good)
        rejects { unlocks.availability(key, "US") }
        // The body is read up to 64 KiB: exactly that much passes, one byte more is refused.
        answer(body = good.padEnd(64 * 1024))
        // JSON allows padding with trailing spaces, so the body stays valid up to the limit.
        assertEquals(ProviderAvailability(true, 2), runBlocking { unlocks.availability(key, "US") })
        answer(body = good.padEnd(64 * 1024 + 1))
        rejects { unlocks.availability(key, "US") }
        // apiVersion 2 is refused even though the data is valid.
        answer(availability(), apiVersion = 2)
        rejects { unlocks.availability(key, "US") }
        // A country that is not two capitals is refused before any request.
        sent.clear()
        // "us" is refused even though the reply is already set, and sent stays empty.
        rejects { unlocks.availability(key, "us") }
        assertTrue(sent.isEmpty())
    }

    @Test
    fun availabilityMustEchoTheRequest() {
        answer(availability())
        assertEquals(ProviderAvailability(true, 2), runBlocking { unlocks.availability(key, "US") })
        val request = sent.single()
        // Each request goes to the availability path under /api/v1 on the given base URL.
        assertEquals("https://api.backend.example/api/v1/offers/providers/availability", request.url.toString())
        val body = JsonParser.parseString(Buffer().also { request.body!!.writeTo(it) }.readUtf8()).asJsonObject
        // The body sends the media type as a name, the tmdbId as a number and the country as
        // given.
        assertEquals(json("mediaType" to "movie", "tmdbId" to 1001L, "country" to "US"), body)
        // The reply still says available, but with zero providers the result is
        // ProviderAvailability(false, 0).
        answer(availability(count = 0))
        assertEquals(ProviderAvailability(false, 0), runBlocking { unlocks.availability(key, "US") })
        // Each reply is refused: another content key, another country, or more than 500 providers.
        for (wrong in listOf(availability(contentKey = "movie:1002"), availability(country = "GB"), availability(count = 501))) {
            answer(wrong)
            rejects { unlocks.availability(key, "US") }
        }
    }

    @Test
    fun sessionProgressRules() {
        // Only the https image is kept. An http offer link is kept while a javascript: link
        // becomes null.
        answer(progress(offers = listOf(
            offer(1, imageUrl = "https://img.example/1.png", offerUrl = "http://offers.example/1"),
            offer(2, imageUrl = "http://img.example/2.png", offerUrl = "javascript:alert(1)"),
        )))
        val created = runBlocking { unlocks.create(key, "US", "pt-BR") }
        // The locale "pt-BR" is sent as the language "pt".
        assertEquals("pt", JsonParser.parseString(Buffer().also { sent.last().body!!.writeTo(it) }.readUtf8()).asJsonObject["language"].asString)
        assertEquals(listOf("https://img.example/1.png", null), created.offers.map { it.imageUrl })
        assertEquals(listOf("http://offers.example/1", null), created.offers.map { it.offerUrl })
        // The session takes its id, token and expiry from the reply.
        assertEquals(OfferSession(id, token, created.session.expiresAt), created.session)
        // Unlocked must be exactly "verified reached the required two".
        answer(progress(verified = 2, unlocked = true))
        // The reply is accepted only when unlocked is true exactly when verified equals required.
        assertTrue(runBlocking { unlocks.refresh(key, "US", session) }.unlocked)
        // Also refused: required other than 2, another session id, more than 20 offers, and an
        // offer with an empty title.
        for (wrong in listOf(
            progress(verified = 2, unlocked = false), progress(verified = 1, unlocked = true), progress(verified = 3, unlocked = true),
            progress(required = 3), progress(sessionId = "c".repeat(32)),
            progress(offers = (1..21).map { offer(it) }), progress(offers = listOf(offer(1, title = ""))),
        )) {
            answer(wrong)
            rejects { unlocks.refresh(key, "US", session) }
        }
        // A created session that is malformed or already expired is refused and never stored.
        folder.root.listFiles()!!.forEach { it.deleteRecursively() }
        // A reply with a malformed token is refused.
        answer(progress(sessionToken = "short"))
        rejects { unlocks.create(key, "US", "en") }
        // An expiry equal to now already counts as expired.
        answer(progress(expiresAt = now()))
        assertTrue(failsWith { unlocks.create(key, "US", "en") }.expired)
        sent.clear()
        // Neither failed creation stored a session, so saved returns null without a request.
        assertNull(runBlocking { unlocks.saved(key, "US") })
        assertTrue(sent.isEmpty())
    }

    @Test
    fun savedIsNullOnlyWhenNothingLiveIsStored() {
        // With nothing stored, saved returns null without a request.
        assertNull(runBlocking { unlocks.saved(key, "US") })
        assertTrue(sent.isEmpty())
        answer(progress())
        // create stores the session, and saved then refreshes it from the server.
        runBlocking { unlocks.create(key, "US", "en") }
        answer(progress(verified = 1, offers = listOf(offer(1, verified = true), offer(2))))
        val saved = runBlocking { unlocks.saved(key, "US") }!!
        assertEquals(1, saved.verified)
        // The refresh goes to the session's own path.
        assertEquals("https://api.backend.example/api/v1/offers/providers/sessions/$id", sent.last().url.toString())
        // The stored token is sent as the Bearer credential.
        assertEquals("Bearer $token", sent.last().header("Authorization"))
        // The server's 410 means the session is gone; any other failure still reaches the caller.
        answer(code = 410, body = "{}")
        // After a 410 the session is gone and saved returns null.
        assertNull(runBlocking { unlocks.saved(key, "US") })
        answer(code = 500, body = "{}")
        // A 500 error is thrown to the caller, not treated as no session.
        assertFalse(failsWith { unlocks.saved(key, "US") }.expired)
        // A stored session that has lapsed is dropped without a request.
        val expiresAt = now() + 2
        answer(progress(expiresAt = expiresAt))
        runBlocking { unlocks.create(key, "US", "en") }
        // Waits until now equals expiresAt, which the 314 case shows is already lapsed.
        while (now() < expiresAt) Thread.sleep(50)
        sent.clear()
        // The lapsed session is dropped before any request.
        assertNull(runBlocking { unlocks.saved(key, "US") })
        assertTrue(sent.isEmpty())
    }

    @Test
    fun revealFiltersLinksAndLogos() {
        // Of the three logos, only the https logo on image.tmdb.org is kept. The http logo and the
        // one on another host become null.
        answer(reveal(link = "https://www.themoviedb.org/movie/1001/watch", providers = listOf(
            provider(1, logo = "https://image.tmdb.org/t/p/w92/a.png", kinds = listOf("rent", "bogus", "free")),
            provider(2, logo = "http://image.tmdb.org/t/p/w92/b.png"),
            provider(3, logo = "https://images.example/c.png"),
        )))
        val shown = runBlocking { unlocks.reveal(key, "US", session) }
        // A reveal is a POST to the session's reveal path.
        assertEquals("POST", sent.last().method)
        assertEquals("https://api.backend.example/api/v1/offers/providers/sessions/$id/reveal", sent.last().url.toString())
        assertEquals("https://www.themoviedb.org/movie/1001/watch", shown.link)
        assertEquals(listOf("https://image.tmdb.org/t/p/w92/a.png", null, null), shown.providers.map { it.logo })
        // The unknown kind "bogus" is removed, and the remaining kinds keep their order.
        assertEquals(listOf("rent", "free"), shown.providers[0].kinds)
        // A link off the allowed host or port is dropped; the providers still show.
        for (link in listOf("https://evil.example/watch", "https://www.themoviedb.org:8443/watch", "http://www.themoviedb.org/watch", "https://u@www.themoviedb.org/")) {
            // Each of these links uses another host, a port, plain http or a user part, and each
            // one becomes null.
            answer(reveal(link = link))
            assertNull(runBlocking { unlocks.reveal(key, "US", session) }.link)
        }
        // Refused: another country, a provider id of 0, or an empty provider name.
        for (wrong in listOf(reveal(country = "GB"), reveal(providers = listOf(provider(0))), reveal(providers = listOf(provider(1, name = ""))))) {
            answer(wrong)
            rejects { unlocks.reveal(key, "US", session) }
        }
        sent.clear()
        // A session that expires now is refused as expired, before any request is sent.
        assertTrue(failsWith { unlocks.reveal(key, "US", session.copy(expiresAt = now())) }.expired)
        assertTrue(sent.isEmpty())
    }
}
