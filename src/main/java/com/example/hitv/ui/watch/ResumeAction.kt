/*
 * Binds one entry to a resume callback, yielding a no-argument handler that passes that entry.
 */
package com.example.hitv.ui.watch

import com.example.hitv.data.playback.WatchHistoryEntry

internal class ResumeAction(
    private val onResume: (WatchHistoryEntry) -> Unit,
    private val entry: WatchHistoryEntry,
) : () -> Unit {
    override fun invoke() = onResume(entry)
}
