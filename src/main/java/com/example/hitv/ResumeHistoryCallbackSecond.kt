/*
 * Does the same forwarding as ResumeHistoryCallback, but it is private, so only code in this file
 * can construct it.
 */
package com.example.hitv

import com.example.hitv.data.playback.WatchHistoryEntry
import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Druhy callback polozky historie do [DiscoveryViewModel.resumeHistory].
 */
private class ResumeHistoryCallbackSecond(
    private val discovery: DiscoveryViewModel,
) : (WatchHistoryEntry) -> Unit {
    override fun invoke(entry: WatchHistoryEntry) = discovery.resumeHistory(entry)
}
