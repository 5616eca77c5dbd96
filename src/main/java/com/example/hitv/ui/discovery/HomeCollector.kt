/*
 * Copies each home screen load state into the shared UI state, replacing whatever home value was
 * there.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.DiscoveryHome
import com.example.hitv.data.discovery.ResourceState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HomeCollector(private val viewModel: DiscoveryViewModel) : FlowCollector<ResourceState<DiscoveryHome>> {
    override suspend fun emit(state: ResourceState<DiscoveryHome>) {
        // The atomic update keeps other collectors' concurrent changes to the same state.
        viewModel.mutable.update { it.copy(home = state) }
    }
}
