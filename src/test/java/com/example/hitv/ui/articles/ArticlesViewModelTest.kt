/*
 * Tests ArticlesViewModel against a scripted ArticleRepository whose page and detail flows are
 * swapped between steps. Repository records each call as the locale plus a page number or slug, so
 * assertions on calls show which loads were started. State is read only after idle() has run the
 * main looper. CompletableDeferred gates hold a flow part way through, to check what the state
 * shows while a load runs and what happens to a result that arrives after the reader has closed.
 */
package com.example.hitv.ui.articles

import android.os.Looper
import com.example.hitv.data.articles.Article
import com.example.hitv.data.articles.ArticleIssue
import com.example.hitv.data.articles.ArticlePage
import com.example.hitv.data.articles.ArticleRepository
import com.example.hitv.data.articles.ArticleResource
import com.example.hitv.model.catalog.LocalizedText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The paging, retry and close rules of ArticlesViewModel over a scripted repository. */
@RunWith(RobolectricTestRunner::class)
class ArticlesViewModelTest {
    private class Repository : ArticleRepository {
        val calls = mutableListOf<String>()
        /**
         * Empty flows by default, so a load nobody scripted emits nothing.
         */
        var pages: (Int) -> Flow<ArticleResource<ArticlePage>> = { emptyFlow() }
        var details: (String) -> Flow<ArticleResource<Article>> = { emptyFlow() }
        /**
         * The call is recorded when the flow is built, even if it is never collected.
         */
        override fun page(locale: String, page: Int) = pages(page).also { calls += "$locale page $page" }
        override fun detail(locale: String, slug: String) = details(slug).also { calls += "$locale $slug" }
    }

    /**
     * Uses the slug as the en-US title and "Body" as the body text.
     */
    private fun article(slug: String) =
        Article(slug, LocalizedText(slug, "en-US"), null, "A", 0, LocalizedText("Body", "en-US"), "editorial", null, null, null, null)

    /**
     * next null marks the last page.
     */
    private fun page(number: Int, next: Int?, vararg slugs: String) =
        ArticleResource(ArticlePage(slugs.map(::article), number, next, 6))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun pagesLoadMoreRetryAndRefresh() {
        val repository = Repository()
        val model = ArticlesViewModel(repository)
        val slugs = { model.state.value.items.map { it.slug } }
        // Page 1 succeeds and points to page 2; any other page fails with CONNECTION.
        repository.pages = { n -> if (n == 1) flowOf(page(1, 2, "a", "b")) else flowOf(ArticleResource(issue = ArticleIssue.CONNECTION)) }
        model.load("en-US")
        model.load("en-US") // same locale: no second request
        idle()
        assertEquals(listOf("a", "b"), slugs())
        assertEquals(2, model.state.value.nextPage)
        // A failed next page keeps the feed, reports in the footer, and the next more() retries that page.
        model.more()
        idle()
        assertEquals(ArticleIssue.CONNECTION, model.state.value.moreIssue)
        assertNull(model.state.value.issue)
        assertEquals(listOf("a", "b"), slugs())
        // The retried page 2 repeats b and ends the feed with no next page.
        repository.pages = { n -> flowOf(page(n, null, "b", "c")) }
        model.more()
        idle()
        assertEquals(listOf("a", "b", "c"), slugs()) // a slug repeated on a later page shows once
        assertNull(model.state.value.moreIssue)
        model.more() // last page reached: nothing to ask for
        // Page 1 once, page 2 twice (the failure and its retry), and nothing for the last more().
        assertEquals(listOf("en-US page 1", "en-US page 2", "en-US page 2"), repository.calls)
        // Refresh: the saved copy shows while reloading, and more() waits for the running load.
        val gate = CompletableDeferred<Unit>()
        // Emits the saved page 1 as loading and stale, waits on the gate, then ends with SERVICE
        // while keeping the stale data.
        repository.pages = {
            flow {
                emit(ArticleResource(page(1, 2, "a").data, loading = true, stale = true))
                gate.await()
                emit(ArticleResource(page(1, 2, "a").data, stale = true, issue = ArticleIssue.SERVICE))
            }
        }
        model.refresh()
        idle()
        with(model.state.value) {
            assertTrue(loading)
            assertEquals(setOf(1), stalePages)
            assertEquals(listOf("a"), slugs()) // later pages go with a new first page
        }
        model.more()
        // Three earlier calls plus the refresh's page 1; the more() during the running load added
        // none.
        assertEquals(4, repository.calls.size)
        gate.complete(Unit)
        idle()
        with(model.state.value) {
            // The last emission ends loading but keeps both the issue and page 1's stale mark.
            assertEquals(false, loading)
            assertEquals(ArticleIssue.SERVICE, issue)
            assertEquals(setOf(1), stalePages)
        }
        // A fresh page clears the issue and the stale set and replaces the feed.
        repository.pages = { flowOf(page(1, null, "z")) }
        model.refresh()
        idle()
        assertNull(model.state.value.issue)
        assertEquals(emptySet<Int>(), model.state.value.stalePages)
        assertEquals(listOf("z"), slugs())
    }

    @Test
    fun readerOpensRetriesReopensAndCloses() {
        val repository = Repository()
        val model = ArticlesViewModel(repository)
        model.open("b") // no locale yet: nothing to open
        assertNull(model.state.value.selectedSlug)
        // A slug containing a slash is refused with an exception, even before any locale is set.
        assertThrows(IllegalArgumentException::class.java) { model.open("a/b") }
        model.load("en-US")
        repository.details = { flowOf(ArticleResource(issue = ArticleIssue.NOT_FOUND)) }
        // The slug is selected even though its detail fails with NOT_FOUND.
        model.open("b")
        idle()
        assertEquals("b", model.state.value.selectedSlug)
        assertEquals(ArticleIssue.NOT_FOUND, model.state.value.detail.issue)
        repository.details = { flowOf(ArticleResource(article(it))) }
        // The retry asks again for the selected slug, which now resolves.
        model.retryDetail()
        idle()
        assertEquals("b", model.state.value.detail.data?.slug)
        assertNull(model.state.value.detail.issue)
        // A new locale reloads the feed and reopens the open article in it.
        model.load("fr-FR")
        idle()
        // Both the feed's first page and the open slug were requested again in fr-FR.
        assertTrue(repository.calls.containsAll(listOf("fr-FR page 1", "fr-FR b")))
        assertEquals("b", model.state.value.detail.data?.slug)
        // A closed article's late result is dropped.
        val gate = CompletableDeferred<Unit>()
        // The detail arrives only after the gate opens, which is after the close below.
        repository.details = { flow { gate.await(); emit(ArticleResource(article(it))) } }
        model.open("c")
        model.closeArticle()
        gate.complete(Unit)
        idle()
        assertNull(model.state.value.selectedSlug)
        // The detail is back to an empty ArticleResource, so the late article was never stored.
        assertEquals(ArticleResource<Article>(), model.state.value.detail)
    }
}
