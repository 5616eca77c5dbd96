package com.example.hitv.ui.articles

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.MainActivity
import com.example.hitv.Screen
import com.example.hitv.StandIn
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The News jobs through MainActivity: Home's News button → feed → reader, against the stand-in's four articles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NewsJobsTest {
    private lateinit var activity: MainActivity
    private lateinit var screen: Screen
    private val northbound = "northbound-line-season-two"

    private fun openNews() {
        StandIn.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = Screen(activity)
        screen.waitForTag("discover_home", 60)
        screen.clickTag("home_news")
        screen.waitForTag("article_$northbound")
        // The first load's frames settle before the next click; an immediate click sometimes left the reader
        // unredrawn under Robolectric.
        screen.settle(1000)
    }

    private fun state() = ViewModelProvider(activity)[ArticlesViewModel::class.java].state.value

    private fun text(tag: String) = screen.waitForTag(tag).config[SemanticsProperties.Text].joinToString { it.text }

    private fun openReader(slug: String) {
        screen.clickTag("article_$slug")
        screen.waitFor("reader of $slug") { screen.tagged("article_paragraph_0") != null && state().detail.data?.slug == slug }
    }

    @Test
    fun feedShowsFirstPageNewestFirst() {
        openNews()
        // The app asks for 10 a page; the stand-in's four articles fit on page 1, so no "load more".
        assertEquals(
            listOf(northbound, "five-quiet-films-for-winter", "welcome-to-the-reading-room", "how-to-use-genres"),
            state().items.map { it.slug },
        )
        assertNull(state().nextPage)
        assertTrue("Northbound Line returns for a second season" in screen.texts())
        assertTrue("TV series" in screen.texts()) // category "series"
        assertTrue(screen.texts().any { it.startsWith("By Iris Mallow · ") })
        assertNull(screen.tagged("news_load_more"))
        assertNull(screen.tagged("news_error"))
    }

    @Test
    fun refreshFetchesFirstPageAgain() {
        openNews()
        // Page 1 is stored after each fetch that decodes; with the stored copy gone, only a fresh fetch brings it back.
        val stored = File(activity.filesDir, "articles")
        stored.listFiles()!!.forEach { it.delete() }
        screen.clickTag("news_refresh")
        screen.waitFor("page 1 stored again") { stored.list()!!.isNotEmpty() && !state().loading }
        assertEquals(4, state().items.size)
        assertNull(screen.tagged("news_saved"))
        assertNotNull(screen.tagged("article_$northbound"))
    }

    @Test
    fun feedBackReturnsHome() {
        openNews()
        screen.clickTag("news_back")
        screen.waitForTag("discover_home")
        assertNull(screen.tagged("news_feed"))
    }

    @Test
    fun readerShowsArticleAndBackReturnsToFeed() {
        openNews()
        openReader(northbound)
        assertEquals("Northbound Line returns for a second season", text("article_title"))
        assertTrue(screen.texts().any { it.startsWith("By Iris Mallow · ") })
        assertTrue("Illustration by the HITV team" in screen.texts())
        assertEquals("Season two of Northbound Line picks up a year after the first journey.", text("article_paragraph_0"))
        assertTrue(text("article_paragraph_1").startsWith("Conductor Hale"))
        assertEquals("Source: Episode details from the HITV catalog.", text("article_attribution"))
        assertNull(screen.tagged("news_language_fallback"))
        assertNotNull(screen.tagged("article_where_to_watch"))
        screen.clickTag("news_back")
        screen.waitForTag("news_feed")
        assertNull(state().selectedSlug)
        // An article without a subject offers no "Where to watch"; system back closes it too.
        openReader("five-quiet-films-for-winter")
        assertNull(screen.tagged("article_where_to_watch"))
        activity.onBackPressedDispatcher.onBackPressed()
        screen.waitForTag("news_feed")
        assertNull(screen.tagged("article_reader"))
        assertNull(screen.tagged("discover_home"))
    }

    @Test
    fun whereToWatchOpensProviderDialog() {
        openNews()
        openReader(northbound)
        screen.clickTag("article_where_to_watch")
        val subject = Screen.dialog().waitForTag("provider_unlock_subject")
        assertEquals("Northbound Line returns for a second season", subject.config[SemanticsProperties.Text].single().text)
    }

    @Test
    @Config(qualifiers = "fr-rFR-w411dp-h891dp")
    fun readerNamesFallbackLanguage() {
        openNews()
        // The stand-in has this article in English only, so French readers are told.
        openReader(northbound)
        val english = Locale.ENGLISH.getDisplayLanguage(Locale.FRANCE)
        assertTrue(text("news_language_fallback").contains(english))
        assertEquals("fr-FR", state().detail.data!!.body!!.requestedLocale)
    }
}
