/*
 * Writes each search page state into shared state, then saves the query to search history once
 * page one has data.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.CatalogQuery
import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.TitlePage

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SearchResultCollector(private val viewModel: DiscoveryViewModel, private val page: Int, private val query: CatalogQuery) : FlowCollector<ResourceState<TitlePage>> {
    override suspend fun emit(state: ResourceState<TitlePage>) {
        viewModel.mutable.update { it.copy(search = it.search.apply(page, state)) }
        // Only a successfully loaded first page is remembered in the search history
        if (state.loading || state.issue != null || state.data == null || page != 1) return
        try {
            // A null query.search throws NullPointerException here, which the Exception branch
            // reports as WRITE_FAILED.
            viewModel.library.rememberSearch(query.search!!)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a failed write.
            throw e
        } catch (e: Exception) {
            // Only a message is set; the stored results stay.
            viewModel.mutable.update { it.copy(libraryMessage = LibraryMessage.WRITE_FAILED) }
        }
    }
}
