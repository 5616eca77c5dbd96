/*
 * Keeps the article list and the open article in one StateFlow, fed by repository flows. load
 * switches locale, resets the state but keeps the selected slug, then restarts from page 1 and
 * reopens that article. Page loading and detail loading each run in one tracked job, and a new
 * request cancels the older one. Each emission is dropped unless its locale, and for details its
 * slug, still matches the current state.
 */
package com.example.hitv.ui.articles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hitv.data.articles.ArticleIdentity
import com.example.hitv.data.articles.ArticleRepository
import com.example.hitv.data.articles.ArticleResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ArticlesViewModel(
    private val repository: ArticleRepository,
) : ViewModel() {

    private val mutableState = MutableStateFlow(ArticlesState())
    val state: StateFlow<ArticlesState> = mutableState.asStateFlow()
    private var pageJob: Job? = null
    private var detailJob: Job? = null

    fun load(locale: String) {
        // Calling again with the same locale does nothing, so loading is not restarted.
        if (mutableState.value.locale == locale) return
        pageJob?.cancel()
        detailJob?.cancel()
        val selected = mutableState.value.selectedSlug
        // The fresh state drops pages, issues and detail; only the slug survives so it can be
        // reopened in the new locale.
        mutableState.value = ArticlesState(locale = locale, selectedSlug = selected)
        refresh()
        selected?.let(::open)
    }

    fun refresh() {
        // A blank locale cannot be requested, so nothing happens until load sets one.
        if (mutableState.value.locale.isBlank()) return
        pageJob?.cancel()
        requestPage(page = 1)
    }

    fun more() {
        // Does nothing while any page request is running, including a page-1 refresh.
        if (pageJob?.isActive == true) return
        // A failed page is retried before moving on. For example, if page 3 failed, page 3 is
        // requested again. With no failure and a null nextPage there is nothing left to load.
        val page = mutableState.value.failedPage ?: mutableState.value.nextPage ?: return
        requestPage(page)
    }

    private fun requestPage(page: Int) {
        // The locale is captured here so later emissions can be checked against the current one.
        val locale = mutableState.value.locale
        mutableState.update {
            it.copy(
                loading = page == 1,
                loadingMore = page > 1,
                issue = if (page == 1) null else it.issue,
                moreIssue = null,
                failedPage = null,
            )
        }
        pageJob = viewModelScope.launch {
            repository.page(locale, page).collect { resource ->
                mutableState.update { current ->
                    // Results for a locale that is no longer active are dropped.
                    if (current.locale != locale) return@update current
                    val data = resource.data
                    current.copy(
                        pages = when {
                            data == null -> current.pages
                            // Page 1 replaces the whole map, so a refresh discards later pages.
                            page == 1 -> mapOf(1 to data.items)
                            else -> current.pages + (page to data.items)
                        },
                        nextPage = if (data == null) current.nextPage else data.nextPage,
                        total = data?.total ?: current.total,
                        loading = page == 1 && resource.loading,
                        loadingMore = page > 1 && resource.loading,
                        stalePages = when {
                            data == null -> current.stalePages
                            // A stale page 1 resets the set to just page 1; later pages add or
                            // remove only their own number.
                            page == 1 -> if (resource.stale) setOf(1) else emptySet()
                            resource.stale -> current.stalePages + page
                            else -> current.stalePages - page
                        },
                        issue = if (page == 1) resource.issue else current.issue,
                        moreIssue = if (page > 1) resource.issue else null,
                        failedPage = if (resource.issue == null) null else page,
                    )
                }
            }
        }
    }

    fun open(slug: String) {
        // Throws IllegalArgumentException for any slug that ArticleIdentity rejects.
        require(ArticleIdentity.valid(slug))
        val locale = mutableState.value.locale.takeIf(String::isNotBlank) ?: return
        detailJob?.cancel()
        mutableState.update {
            // The detail shows as loading until the first emission arrives.
            it.copy(selectedSlug = slug, detail = ArticleResource(loading = true))
        }
        detailJob = viewModelScope.launch {
            repository.detail(locale, slug).collect { resource ->
                mutableState.update { current ->
                    if (current.locale == locale && current.selectedSlug == slug) {
                        current.copy(detail = resource)
                    } else {
                        current
                    }
                }
            }
        }
    }

    fun retryDetail() {
        mutableState.value.selectedSlug?.let(::open)
    }

    fun closeArticle() {
        // Cancelling stops late emissions, and the slug check below would drop them anyway.
        detailJob?.cancel()
        mutableState.update { it.copy(selectedSlug = null, detail = ArticleResource()) }
    }
}
