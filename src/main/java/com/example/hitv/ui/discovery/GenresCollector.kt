/*
 * Mirrors each genre list load state into the shared UI state, overwriting the previous genres
 * value.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.GenreList
import com.example.hitv.data.discovery.ResourceState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GenresCollector(private val viewModel: DiscoveryViewModel) : FlowCollector<ResourceState<GenreList>> {
    override suspend fun emit(state: ResourceState<GenreList>) {
        // update retries on contention, so a concurrent write to another field is not lost.
        viewModel.mutable.update { it.copy(genres = state) }
    }
}
