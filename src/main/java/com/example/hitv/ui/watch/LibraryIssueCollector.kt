package com.example.hitv.ui.watch

import com.example.hitv.data.playback.PlaybackHistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// Mirrors the repository's current issue into the watch state.
internal class LibraryIssueCollector(
    private val repository: PlaybackHistoryRepository,
    private val viewModel: WatchViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends while the repository flow emits; cancelling the calling coroutine stops the
        // mirroring.
        repository.state.collect { incoming ->
            viewModel.mutable.update {
                // Only storageIssue is replaced; other fields keep their latest values.
                current -> current.copy(
                    storageIssue = incoming.issue)
            }
        }
    }
}
