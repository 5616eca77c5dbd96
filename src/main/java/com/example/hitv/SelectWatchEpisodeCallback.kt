/*
 * Lets episode pickers call selectWatchEpisode through an (Episode) -> Unit value, and each call
 * passes the chosen episode straight through.
 */
package com.example.hitv

import com.example.hitv.data.discovery.Episode
import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Callback Epizoda vybrana do [DiscoveryViewModel.selectWatchEpisode].
 */
internal class SelectWatchEpisodeCallback(
    private val discovery: DiscoveryViewModel,
) : (Episode) -> Unit {
    override fun invoke(episode: Episode) = discovery.selectWatchEpisode(episode)
}
