/*
 * Feeds each load state for one browse page into the view model's shared UI state, tagged with
 * that collector's page number.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.TitlePage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BrowseCollector(private val viewModel: DiscoveryViewModel, private val page: Int) : FlowCollector<ResourceState<TitlePage>> {
    override suspend fun emit(state: ResourceState<TitlePage>) {
        // Hands the page number and state to the browse value's apply and stores its result;
        // update reruns the lambda if another writer changed state meanwhile.
        viewModel.mutable.update { it.copy(browse = it.browse.apply(page, state)) }
    }
}
