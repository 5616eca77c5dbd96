/*
 * Replaces the details slot of the shared UI state with each load state the details flow emits.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.TitleDetails

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DetailsCollector(private val viewModel: DiscoveryViewModel) : FlowCollector<ResourceState<TitleDetails>> {
    override suspend fun emit(state: ResourceState<TitleDetails>) {
        // update applies the copy atomically, so fields changed concurrently by other collectors
        // are kept.
        viewModel.mutable.update { it.copy(details = state) }
    }
}
