/*
 * Exposes season loading as an (Int) -> Unit function, and the index goes to loadWatchSeason
 * unchanged.
 */
package com.example.hitv

import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Callback season switch do [DiscoveryViewModel.loadWatchSeason].
 */
internal class LoadWatchSeasonCallback(
    private val discovery: DiscoveryViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) = discovery.loadWatchSeason(index)
}
