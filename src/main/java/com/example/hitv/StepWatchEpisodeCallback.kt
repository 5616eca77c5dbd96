/*
 * Forwards an episode offset to stepWatchEpisode as an (Int) -> Unit, and this class does no range
 * checking.
 */
package com.example.hitv

import com.example.hitv.ui.discovery.DiscoveryViewModel

/**
 * Callback epizodni kurzor tam/zpet do [DiscoveryViewModel.stepWatchEpisode].
 */
internal class StepWatchEpisodeCallback(
    private val discovery: DiscoveryViewModel,
) : (Int) -> Unit {
    override fun invoke(offset: Int) = discovery.stepWatchEpisode(offset)
}
