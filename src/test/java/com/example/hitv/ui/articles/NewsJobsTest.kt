/*
 * End-to-end tests of the News screens through MainActivity, with articles from the backend
 * started by StandIn.start(). openNews() launches the activity, waits for Home, opens the feed and
 * lets it settle. openReader() clicks an article card and waits until the first paragraph exists
 * and ArticlesViewModel's state holds that slug. state() fetches the view model through
 * ViewModelProvider on the activity, so each test checks on-screen text and view-model state side
 * by side.
 */
package com.example.hitv.ui.articles

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.Launched
import com.example.hitv.MainActivity
import com.example.hitv.Screen
import com.example.hitv.StandIn
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The News jobs through MainActivity: Home's News button → feed → reader, against the stand-in's four articles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NewsJobsTest {
    /**
     * Both are set by openNews(), which each test must call first.
     */
    private lateinit var activity: MainActivity
    private lateinit var screen: Screen
    /**
     * The slug that article_ and reader tags are built from.
     */
    private val northbound = "northbound-line-season-two"

    @get:Rule val launched = Launched()

    private fun openNews() {
        StandIn.start()
        activity = launched.start(MainActivity::class.java)
        screen = Screen(activity)
        screen.waitForTag("discover_home", 60)
        screen.clickTag("home_news")
        screen.waitForTag("article_$northbound")
        // The first load's frames settle before the next click; an immediate click sometimes left the reader
        // unredrawn under Robolectric.
        screen.settle(1000)
    }

    /**
     * Uses the activity as the owner, so it gets the same instance the screens use.
     */
    private fun state() = ViewModelProvider(activity)[ArticlesViewModel::class.java].state.value

    /**
     * Waits for the tag and joins every text value of the node with joinToString's default
     * separator.
     */
    private fun text(tag: String) = screen.waitForTag(tag).config[SemanticsProperties.Text].joinToString { it.text }

    private fun openReader(slug: String) {
        screen.clickTag("article_$slug")
        // Waits on both the paragraph node and the view-model slug, so the reader has really
        // opened this article.
        screen.waitFor("reader of $slug") { screen.tagged("article_paragraph_0") != null && state().detail.data?.slug == slug }
    }

    @Test
    fun feedShowsArticlesAndBackReturnsHome() {
        openNews()
        // The stand-in's four articles fit on the first page of ten, so no "load more".
        assertTrue("Northbound Line returns for a second season" in screen.texts())
        assertTrue("TV series" in screen.texts()) // category "series"
        assertTrue(screen.texts().any { it.startsWith("By Iris Mallow · ") })
        // Neither the load-more control nor the error view is shown.
        assertNull(screen.tagged("news_load_more"))
        assertNull(screen.tagged("news_error"))
        screen.clickTag("news_back")
        screen.waitForTag("discover_home")
        // Back leaves the feed entirely.
        assertNull(screen.tagged("news_feed"))
    }

    @Test
    @Config(qualifiers = "fr-rFR-w411dp-h891dp")
    fun readerShowsArticleFallbackAndWhereToWatchThenBackReturnsToFeed() {
        openNews()
        openReader(northbound)
        assertEquals("Northbound Line returns for a second season", text("article_title"))
        assertTrue(screen.texts().any { it.startsWith("By Iris Mallow · ") })
        assertTrue("Illustration by the HITV team" in screen.texts())
        assertEquals("Season two of Northbound Line picks up a year after the first journey.", text("article_paragraph_0"))
        assertTrue(text("article_paragraph_1").startsWith("Conductor Hale"))
        assertEquals("Source: Episode details from the HITV catalog.", text("article_attribution"))
        // The stand-in has this article in English only, so French readers are told.
        assertTrue(text("news_language_fallback").contains(Locale.ENGLISH.getDisplayLanguage(Locale.FRANCE)))
        // The requested locale stays fr-FR even though the body came back in English.
        assertEquals("fr-FR", state().detail.data!!.body!!.requestedLocale)
        screen.clickTag("article_where_to_watch")
        // The dialog has its own window, so a separate Screen reads it.
        val dialog = Screen.dialog()
        val subject = dialog.waitForTag("provider_unlock_subject")
        assertEquals("Northbound Line returns for a second season", subject.config[SemanticsProperties.Text].single().text)
        dialog.clickTag("provider_unlock_close")
        screen.waitFor("the dialog closed") { dialog.tagged("provider_unlock_dialog") == null }
        screen.clickTag("news_back")
        screen.waitForTag("news_feed")
        // Closing the reader clears the selected slug.
        assertNull(state().selectedSlug)
        // An article without a subject offers no "Where to watch"; system back closes it too.
        openReader("five-quiet-films-for-winter")
        assertNull(screen.tagged("article_where_to_watch"))
        // Sends a system back press through the activity's dispatcher.
        activity.onBackPressedDispatcher.onBackPressed()
        screen.waitForTag("news_feed")
        assertNull(screen.tagged("article_reader"))
        // Back closes only the reader: the feed shows and Home does not.
        assertNull(screen.tagged("discover_home"))
    }
}
