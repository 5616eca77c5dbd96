/*
 * Applies episode load states for one title and season number to the watch part of shared state.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.SeasonEpisodes
import com.example.hitv.model.catalog.CatalogTitle

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WatchSeasonCollector(private val viewModel: DiscoveryViewModel, private val title: CatalogTitle, private val number: Int) : FlowCollector<ResourceState<SeasonEpisodes>> {
    override suspend fun emit(state: ResourceState<SeasonEpisodes>) {
        // The check runs inside update, against the state at write time; a season 2 result after
        // switching to season 3 changes nothing, and null data keeps the old episodes while the
        // loading flag and issue follow the new state.
        viewModel.mutable.update { current ->
            val watch = current.watch
            // Ignore results for a title or season that is no longer being watched
            if (watch == null || watch.title?.key != title.key || watch.season != number) current else current.copy(watch = watch.copy(episodes = state.data?.episodes ?: watch.episodes, loadingEpisodes = state.loading, episodeIssue = state.issue))
        }
    }
}
