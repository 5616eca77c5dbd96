/*
 * Builds the monetization view model from offers in the playback session services, and uses a
 * file-backed demo offer store when those services have none.
 */
package com.example.hitv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.discovery.AtomicTextStorage
import com.example.hitv.data.monetization.LocalDemoOffers
import com.example.hitv.data.monetization.WatchOfferScope
import com.example.hitv.data.playback.PlaybackSessionServices
import com.example.hitv.ui.monetization.MonetizationViewModel
import java.io.File

/**
 * Reads sessionServices.watchOffers on each create call, not at construction, so the offer source
 * is chosen anew for every view model.
 */
private class LockerViewModelFactory(
    private val sessionServices: PlaybackSessionServices,
    private val directories: AppDirectories,
) : ViewModelProvider.Factory {
    /**
     * The modelClass argument is not consulted, and each call returns a new MonetizationViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Bez sluzby nabidek se pouzije lokalni demo uloziste
        val offers = sessionServices.watchOffers?.offers(WatchOfferScope(null))
            ?: LocalDemoOffers(
                "https://api.offers.example",
                AtomicTextStorage(File(directories.secure, "offers/locker-session-v1.json"), 65536L),
            )
        @Suppress("UNCHECKED_CAST")
        return MonetizationViewModel(offers) as T
    }
}
