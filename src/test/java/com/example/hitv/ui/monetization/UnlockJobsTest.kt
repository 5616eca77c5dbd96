/*
 * Exercises the provider-unlock dialog through MainActivity, opened from the home details of movie
 * 1001 against the StandIn backend. Each test starts with startSession, which sets backend,
 * activity and screen and returns the one offer session its click created. It finds that session
 * by diffing the backend's private offers map before and after the click. Backend fields are read
 * by reflection while holding the backend object's lock. One test mounts an extra HTTP context on
 * the backend's own server to answer that session as verified, and removes it in a finally block.
 */
package com.example.hitv.ui.monetization

import com.example.hitv.Launched
import com.example.hitv.MainActivity
import com.example.hitv.R
import com.example.hitv.Screen
import com.example.hitv.StandIn
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The provider-unlock job through MainActivity: Home's featured title (movie:1001) → Details → Unlock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UnlockJobsTest {
    /**
     * Typed Any because it is only read through reflection.
     */
    private lateinit var backend: Any
    private lateinit var activity: MainActivity
    private lateinit var screen: Screen

    @get:Rule val launched = Launched()

    // The dialog lives in its own window.
    private val dialog = Screen.dialog()
    /**
     * Dialog waits default to 20 seconds; callers pass longer ones for re-checks.
     */
    private fun await(tag: String, seconds: Long = 20) = dialog.waitForTag(tag, seconds)
    private fun dialogTags() = dialog.tags()
    private fun dialogTexts() = dialog.texts()

    /** Opens the unlock dialog of Home's featured title and starts an offer session; returns the stand-in's new session id. */
    private fun startSession(): String {
        backend = StandIn.start()
        activity = launched.start(MainActivity::class.java)
        screen = Screen(activity)
        // Allows up to 60 seconds for the first home load before opening the featured details.
        screen.click(screen.waitForTag("home_details", 60))
        screen.waitForTag("detail_title")
        assertTrue("The Lantern Keeper" in screen.texts())
        screen.clickTag("detail_unlock_button")
        await("provider_unlock_dialog")
        assertTrue("The Lantern Keeper" in dialogTexts())
        // The availability check found the stand-in's two US providers; step 1 is active.
        val start = await("provider_unlock_start")
        assertTrue(activity.getString(R.string.unlock_service_count, 2) in dialogTexts())
        assertTrue("provider_unlock_step_1" in dialogTags())
        // Taking the ids before the click means the difference afterwards is exactly the session
        // this click created.
        val before = sessionIds()
        screen.click(start)
        await("provider_unlock_offer_watch-clip")
        // single() fails the test if the click created no session or more than one.
        return (sessionIds() - before).single()
    }

    /**
     * Reads a private field by name; getDeclaredField throws NoSuchFieldException if the field is
     * absent.
     */
    private fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    /**
     * Invokes a no-argument method by name, used to read the offer record's contentKey, country,
     * expires and token.
     */
    private fun part(record: Any, name: String): Any = record.javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(record)
    /**
     * Copies the keys into a new set while holding the backend's monitor, so the result does not
     * change along with the map.
     */
    private fun sessionIds() = synchronized(backend) { (field(backend, "offers") as Map<*, *>).keys.map { it as String }.toSet() }

    @Test
    fun unlockListsOffersAndStaysLocked() {
        startSession()
        val tags = dialogTags()
        assertTrue("provider_unlock_offer_answer-survey" in tags)
        assertTrue("provider_unlock_step_2" in tags)
        // "0/2" is the progress shown before any of the two required offers is verified.
        assertTrue(dialogTexts().containsAll(listOf("Watch a short clip", "Play the clip to the end.", "0/2")))
        // Locked: no result and no provider is shown.
        assertFalse(tags.any { it == "provider_unlock_result" || it.startsWith("provider_unlock_provider_") })
    }

    /**
     * Only this test marks the session verified: it answers the stand-in's paths of that one
     * session (progress and reveal) from an extra context on the running stand-in's server, which
     * it removes afterwards. The stand-in itself never verifies an offer.
     */
    @Test
    fun verifiedSessionRevealsProviders() {
        val id = startSession()
        val offer = synchronized(backend) { (field(backend, "offers") as Map<*, *>)[id]!! }
        val providers = field(backend, "providers") as Map<*, *>
        // The US provider names for movie 1001 in the backend's availability data; the reveal
        // answer lists them in this order with ids 1, 2 and so on.
        val names = ((providers["availability"] as Map<*, *>)["movie:1001"] as Map<*, *>)["US"] as List<*>
        // HttpServer picks the context with the longest matching path prefix, so this path and its
        // subpaths, reveal included, reach the handler below instead of the backend's general one.
        val path = "/api/v1/offers/providers/sessions/$id"
        val server = field(backend, "server") as HttpServer
        server.createContext(path, HttpHandler { x ->
            val data = JsonObject().apply {
                addProperty("contentKey", part(offer, "contentKey") as String)
                addProperty("country", part(offer, "country") as String)
            }
            // The reveal call gets the link and providers; any other path under the session gets
            // the progress status.
            if (x.requestURI.path.endsWith("/reveal")) {
                data.addProperty("link", "https://www.themoviedb.org/movie/1001/watch?locale=US")
                data.add("providers", JsonArray().apply {
                    names.forEachIndexed { i, name ->
                        add(JsonObject().apply {
                            // Ids start at 1, matching the provider_unlock_provider_1 tag checked
                            // later.
                            addProperty("id", i + 1); addProperty("name", name as String)
                            add("kinds", JsonArray().apply { add("subscription") })
                        })
                    }
                })
            } else {
                data.addProperty("sessionId", id)
                data.addProperty("expiresAt", part(offer, "expires") as Long)
                data.addProperty("required", 2)
                // Each of the backend's offers is copied with its string fields and marked
                // verified.
                data.add("offers", JsonArray().apply {
                    (providers["offers"] as List<*>).forEach { o ->
                        add(JsonObject().apply {
                            (o as Map<*, *>).forEach { (k, v) -> addProperty(k as String, v as String) }
                            addProperty("verified", true)
                        })
                    }
                })
                // Verified count 2 equals required 2, and the session is reported unlocked.
                data.addProperty("verified", 2)
                data.addProperty("unlocked", true)
            }
            // Only a request carrying this session's bearer token gets 200; any other gets 401
            // with the same body.
            val authorized = x.requestHeaders.getFirst("Authorization") == "Bearer ${part(offer, "token")}"
            val body = JsonObject().apply { addProperty("apiVersion", 1); add("data", data) }.toString().toByteArray()
            x.responseHeaders.set("Content-Type", "application/json")
            // The content length is the body's byte size, sent before the body is written.
            x.sendResponseHeaders(if (authorized) 200 else 401, body.size.toLong())
            x.responseBody.write(body)
            x.close()
        })
        try {
            // The dialog's own re-check (every ten seconds while open) finds the session unlocked.
            await("provider_unlock_result", 40)
            assertTrue(dialogTexts().containsAll(listOf("Streamline", "Reelhouse")))
            val tags = dialogTags()
            assertTrue("provider_unlock_provider_1" in tags && "provider_unlock_link" in tags)
            // Once unlocked, the offer list is gone from the dialog.
            assertFalse("provider_unlock_offer_watch-clip" in tags)
        } finally {
            // In finally, so the session's paths go back to the backend's own handlers even when
            // an assertion fails.
            server.removeContext(path)
        }
    }
}
