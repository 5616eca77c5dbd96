/*
 * Drives offer state from DemoOffers through one coroutine job and publishes each change as a
 * MonetizationState flow. Loading, creating and refreshing go through run, which replaces the
 * whole state on success. play also needs an unlocked, fresh offer and an idle state that has not
 * failed. Each new request, and cancelPending, cancels the previous job, so a newer request
 * supersedes an older one.
 */
package com.example.hitv.ui.monetization

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hitv.data.monetization.DemoOfferException
import com.example.hitv.data.monetization.DemoOffers
import com.example.hitv.data.monetization.OfferProgress
import com.example.hitv.data.monetization.RewardedFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MonetizationViewModel(
    private val offers: DemoOffers
) : ViewModel() {
    /**
     * Single source of truth; state exposes it read-only.
     */
    private val mutable = MutableStateFlow(MonetizationState())
    /**
     * The request currently in flight; each new request cancels and replaces it.
     */
    private var job: Job? = null
    val state: StateFlow<MonetizationState> = mutable.asStateFlow()
    internal val rewarded = RewardedFlow()

    fun load() {
        val current = mutable.value
        // Skips the saved-offer lookup once any progress is held, so repeated calls don't reload.
        if (current.progress != null) return
        run { offers.saved() }
    }

    fun create(language: String) {
        run { offers.create(language) }
    }

    fun refresh() {
        val progress = mutable.value.progress
        // With no session to refresh, this falls back to loading the saved offer.
        if (progress == null) {
            load()
            return
        }
        run { offers.refresh(progress.session) }
    }

    fun prepareServers() {
        play {}
    }

    fun play(onGranted: () -> Unit) {
        val progress = mutable.value.progress ?: return
        // Rejects the call unless the offer is unlocked and fresh and no request is running or has
        // failed. After a failure, only a successful run clears failed and expired.
        if (!progress.unlocked || !progress.fresh || mutable.value.busy ||
            mutable.value.failed || mutable.value.expired
        ) return
        job?.cancel()
        job = viewModelScope.launch {
            mutable.update { it.copy(busy = true, failed = false, sampleReady = false) }
            try {
                offers.play(progress.session)
                mutable.update { it.copy(busy = false, sampleReady = true) }
                onGranted()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed play locks the offer, so later play calls return early until the
                // progress is reloaded.
                mutable.update {
                    val expired = (error as? DemoOfferException)?.expired == true
                    it.copy(
                        progress = it.progress?.copy(unlocked = false),
                        busy = false,
                        failed = true,
                        expired = expired,
                        sampleReady = false
                    )
                }
            }
        }
    }

    fun cancelPending() {
        job?.cancel()
        job = null
        // Clears busy here because the cancelled job rethrows and never reaches its own busy =
        // false update.
        mutable.update { it.copy(busy = false, sampleReady = false) }
    }

    private fun run(request: suspend () -> OfferProgress?) {
        job?.cancel()
        job = viewModelScope.launch {
            mutable.update { it.copy(busy = true, failed = false, expired = false, sampleReady = false) }
            try {
                val progress = request()
                // Builds a fresh state rather than copying, so failed, expired and sampleReady
                // reset and busy ends false. A null result leaves no progress.
                mutable.value = MonetizationState(progress = progress)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update {
                    val expired = (error as? DemoOfferException)?.expired == true
                    // Progress is kept on failure, so the previous offer survives a failed
                    // request.
                    it.copy(busy = false, failed = true, expired = expired)
                }
            }
        }
    }
}
