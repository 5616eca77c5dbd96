/*
 * Assembles a WatchViewModel from the application context, the playback history repository and the
 * given playback session services.
 */
package com.example.hitv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.playback.PlaybackHistoryRepository
import com.example.hitv.data.playback.PlaybackRouter
import com.example.hitv.data.playback.PlaybackSessionServices
import com.example.hitv.ui.watch.WatchViewModel

internal class WatchViewModelFactory(
    private val activity: MainActivity,
    private val sessionServices: PlaybackSessionServices,
    private val playbackHistory: PlaybackHistoryRepository
) : ViewModelProvider.Factory {
    /**
     * Builds a new PlaybackRouter on each call from the session provider and passes the media
     * client, samples, server directory and watch offers straight through. modelClass is ignored
     * and the result is cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = WatchViewModel(
        context = activity.applicationContext,
        router = PlaybackRouter(registry = sessionServices.provider),
        history = playbackHistory,
        httpClient = sessionServices.mediaClient,
        onlineSamples = sessionServices.samples,
        serverDirectory = sessionServices.serverDirectory,
        watchOffers = sessionServices.watchOffers
    ) as T
}
