/*
 * Stores each library snapshot in the shared state; it receives plain data rather than a load
 * state.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.LibraryData

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LibraryCollector(private val viewModel: DiscoveryViewModel) : FlowCollector<LibraryData> {
    override suspend fun emit(data: LibraryData) {
        viewModel.mutable.update { it.copy(library = data) }
    }
}
