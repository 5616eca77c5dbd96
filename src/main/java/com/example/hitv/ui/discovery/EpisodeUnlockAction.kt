package com.example.hitv.ui.discovery

import androidx.compose.runtime.MutableState

import com.example.hitv.data.discovery.Episode

/**
 * The locked flag is fixed when the action is built, so a later change needs a new instance.
 */
internal class EpisodeUnlockAction(
    private val unlockEpisodes: Boolean,
    private val onWatch: (Episode) -> Unit,
    private val episode: Episode,
    private val unlockOpen: MutableState<Boolean>,
) : Function0<Unit> {
  // While episodes are locked, open the unlock dialog instead of starting playback.
  override fun invoke() {
    if (unlockEpisodes) unlockOpen.value = true else onWatch(episode)
  }
}
