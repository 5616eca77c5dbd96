/*
 * Puts each load state of a season's episode list into the episodes slot of the shared UI state.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.SeasonEpisodes

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SeasonCollector(private val viewModel: DiscoveryViewModel) : FlowCollector<ResourceState<SeasonEpisodes>> {
    override suspend fun emit(state: ResourceState<SeasonEpisodes>) {
        // Each emission overwrites the slot, so the latest state wins.
        viewModel.mutable.update { it.copy(episodes = state) }
    }
}
