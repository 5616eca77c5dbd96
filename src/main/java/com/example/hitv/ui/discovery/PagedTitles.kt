/*
 * Folds per-page load results into one immutable browse state. Each page's ResourceState goes
 * through apply, which returns a new copy, and items flattens the stored pages in page order. Page
 * 1 resets the stored pages and stale markers, while later pages merge in and touch only the
 * row-level loading and error fields.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.catalog.CatalogIssue
import com.example.hitv.data.discovery.MetadataSource
import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.TitlePage
import com.example.hitv.model.catalog.CatalogTitle

// Accumulated browse pages. Items are deduplicated across pages by their stable
// key. Appended pages do not cause top-level skeletons and failures on page two
// or later are row-local.
data class PagedTitles(
    val pages: Map<Int, List<CatalogTitle>> = emptyMap(),
    val nextPage: Int? = null,
    val total: Int = 0,
    val totalExact: Boolean = true,
    val stalePages: Set<Int> = emptySet(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val stale: Boolean = false,
    val issue: CatalogIssue? = null,
    val moreIssue: CatalogIssue? = null,
    val failedPage: Int? = null,
    val source: MetadataSource = MetadataSource.UNKNOWN
) {
    /**
     * Pages are sorted by number before flattening, so a title found on pages 1 and 3 keeps its
     * page-1 position and the later copy is dropped.
     */
    val items: List<CatalogTitle> get() = pages.toSortedMap().values.flatten().distinctBy { it.key }

    fun apply(page: Int, state: ResourceState<TitlePage>): PagedTitles {
        val data = state.data
        val nextPages = when {
            // With no data, as while loading or after a failure, the pages already held are kept.
            data == null -> pages
            // A page 1 with data discards every later page, so a refresh restarts paging.
            page == 1 -> mapOf(1 to data.items)
            else -> pages + (page to data.items)
        }
        val nextStale = when {
            data == null -> stalePages
            page == 1 -> if (state.stale) setOf(1) else emptySet()
            state.stale -> stalePages + page
            else -> stalePages - page
        }
        return copy(
            pages = nextPages,
            nextPage = if (data != null) data.nextPage else nextPage,
            total = data?.totalItems ?: total,
            totalExact = data?.totalItemsExact ?: totalExact,
            stalePages = nextStale,
            loading = page == 1 && state.loading,
            loadingMore = page > 1 && state.loading,
            stale = nextStale.isNotEmpty(),
            issue = if (page == 1) state.issue else issue,
            moreIssue = if (page > 1) state.issue else null,
            failedPage = if (page > 1 && state.issue != null) page else null,
            source = if (state.source != MetadataSource.UNKNOWN) state.source else source
        )
    }
}
