/*
 * Tests browse paging at two levels. First it calls PagedTitles.apply directly with out-of-order,
 * duplicate and failed page results. Then it runs DiscoveryViewModel.moreBrowse against
 * ThreePages, a DiscoveryRepository that builds catalog pages with a supplied function and returns
 * empty flows for everything else. ThreePages records each requested page and can fail exactly one
 * request through failNext. The view-model test uses storage that reads nothing and ignores
 * writes, and it idles the main looper after each call so the launched work finishes before the
 * asserts.
 */
package com.example.hitv.ui.discovery

import android.os.Looper
import com.example.hitv.data.catalog.CatalogIssue
import com.example.hitv.data.discovery.CatalogQuery
import com.example.hitv.data.discovery.DiscoveryHome
import com.example.hitv.data.discovery.DiscoveryRepository
import com.example.hitv.data.discovery.GenreList
import com.example.hitv.data.discovery.MetadataSource
import com.example.hitv.data.discovery.PersistentUserLibrary
import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.SeasonEpisodes
import com.example.hitv.data.discovery.TextStorage
import com.example.hitv.data.discovery.TitleDetails
import com.example.hitv.data.discovery.TitlePage
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.LocalizedText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * "Load more": the stand-in's catalog fits on one page of 20, so the pages here come from a
 * repository of three pages of two titles.
 */
@RunWith(RobolectricTestRunner::class)
class DiscoveryPagingTest {
    /**
     * A movie with the given id whose localized text and plain title are both name, "T1" for id 1
     * by default.
     */
    private fun title(id: Int, name: String = "T$id") = CatalogTitle(id.toLong(), MediaType.MOVIE, LocalizedText(name, "en-US"), name, "en")

    /**
     * Wraps titles in a loaded TitlePage with the given page and next page; the source defaults to
     * TMDB_LIVE so tests can check the source is kept.
     */
    private fun loaded(page: Int, next: Int?, vararg titles: CatalogTitle, source: MetadataSource = MetadataSource.TMDB_LIVE) =
        ResourceState(TitlePage(titles.toList(), page, next, 6), source = source)

    private fun PagedTitles.ids() = items.map { it.tmdbId.toInt() }

    private class ThreePages(private val loaded: (Int) -> ResourceState<TitlePage>) : DiscoveryRepository {
        /**
         * Every requested page in order, retries included.
         */
        val asked = mutableListOf<Int>()
        var failNext = false
        override fun catalog(query: CatalogQuery, page: Int): Flow<ResourceState<TitlePage>> = flow {
            asked += page
            // failNext is cleared right after the emit, so only the first request after setting it
            // fails and later ones load normally.
            emit(if (failNext) ResourceState(issue = CatalogIssue.CONNECTION) else loaded(page))
            failNext = false
        }
        override fun home(locale: String): Flow<ResourceState<DiscoveryHome>> = emptyFlow()
        override fun genres(locale: String, type: MediaType): Flow<ResourceState<GenreList>> = emptyFlow()
        override fun details(key: MediaKey, locale: String): Flow<ResourceState<TitleDetails>> = emptyFlow()
        override fun season(key: MediaKey, number: Int, locale: String): Flow<ResourceState<SeasonEpisodes>> = emptyFlow()
    }

    @Test
    fun pagesMergeInPageOrderOnceEachAndFailRowLocally() {
        // Page 3 lands before page 2; title 2 is on pages 1 and 2, and page 1's copy is the one kept.
        val merged = PagedTitles()
            .apply(1, loaded(1, 2, title(1), title(2)))
            .apply(3, loaded(3, 4, title(5)))
            .apply(2, loaded(2, 3, title(2, "second copy"), title(3)))
        // Title 5 from page 3 comes after page 2's titles even though page 3 arrived first, and
        // title 2 appears once.
        assertEquals(listOf(1, 2, 3, 5), merged.ids())
        // Index 1 is title 2 carrying page 1's name "T2", not the "second copy" from page 2.
        assertEquals("T2", merged.items[1].title.text)
        val failed = merged.apply(4, ResourceState(issue = CatalogIssue.CONNECTION))
        // A failed further page is kept apart from the list-level issue: moreIssue and failedPage
        // are set and issue stays null.
        assertEquals(listOf(CatalogIssue.CONNECTION, 4, null), listOf(failed.moreIssue, failed.failedPage, failed.issue))
        // The loaded titles survive the failed page.
        assertEquals(listOf(1, 2, 3, 5), failed.ids())
        // A pending page without a known source keeps the last one.
        assertEquals(MetadataSource.TMDB_LIVE, failed.apply(1, ResourceState(loading = true)).source)
        val reloaded = failed.apply(1, loaded(1, null, title(9)))
        // A loaded page 1 replaces the list rather than merging into it.
        assertEquals(listOf(9), reloaded.ids())
        // That reload has no next page and clears the earlier failure fields.
        assertEquals(listOf(null, null, null), listOf(reloaded.moreIssue, reloaded.failedPage, reloaded.nextPage))
    }

    @Test
    fun loadMoreAppendsPagesAndRetriesAFailedOne() {
        // Page p holds titles 2p-1 and 2p, with next p+1 up to 3. For example, page 2 gives titles
        // 3 and 4 with next 3, and page 3 has no next.
        val repository = ThreePages { page -> loaded(page, (page + 1).takeIf { it <= 3 }, title(page * 2 - 1), title(page * 2)) }
        val storage = object : TextStorage {
            override fun read(): String? = null
            override fun write(value: String) = Unit
        }
        val vm = DiscoveryViewModel(repository, PersistentUserLibrary(storage))
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        // Loading requests browse page 1, which gives titles 1 and 2.
        vm.load("en-US")
        idle()
        assertEquals(listOf(1, 2), vm.state.value.browse.ids())
        // The next request, page 2, fails.
        repository.failNext = true
        vm.moreBrowse()
        idle()
        assertEquals(2, vm.state.value.browse.failedPage)
        // Retries the failed page 2, which now loads; the following call loads page 3.
        vm.moreBrowse()
        idle()
        vm.moreBrowse()
        idle()
        // Page 3 has no next page, so this call makes no request, which is why asked holds only
        // four entries.
        vm.moreBrowse()
        idle()
        assertEquals(listOf(1, 2, 2, 3), repository.asked)
        assertEquals(listOf(1, 2, 3, 4, 5, 6), vm.state.value.browse.ids())
        assertNull(vm.state.value.browse.nextPage)
    }
}
