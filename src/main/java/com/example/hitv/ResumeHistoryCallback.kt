/*
 * Forwards a chosen watch history entry, unchanged, to the discovery model's resumeHistory, so UI
 * code can hold it as a plain function.
 */
package com.example.hitv

import com.example.hitv.data.playback.WatchHistoryEntry
import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Callback polozky historie do [DiscoveryViewModel.resumeHistory].
 */
internal class ResumeHistoryCallback(
    private val discovery: DiscoveryViewModel,
) : (WatchHistoryEntry) -> Unit {
    override fun invoke(entry: WatchHistoryEntry) = discovery.resumeHistory(entry)
}
