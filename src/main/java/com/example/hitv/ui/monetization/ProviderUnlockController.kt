/*
 * Drives a provider unlock flow for one media key and country and exposes it as a read-only state
 * flow. Every action goes through the private launcher, which cancels any running job first, so
 * only the latest request writes its result. The launcher marks the state busy, runs the action
 * and stores the returned state, and it turns errors into a failed or expired flag instead of
 * letting them escape.
 */
package com.example.hitv.ui.monetization

import com.example.hitv.data.monetization.DemoOfferException
import com.example.hitv.data.monetization.ProviderUnlocks
import com.example.hitv.model.MediaKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProviderUnlockController(
    private val unlocks: ProviderUnlocks,
    private val key: MediaKey,
    val country: String,
    private val scope: CoroutineScope,
) {
    private val mutable = MutableStateFlow(ProviderUnlockState())
    val state: StateFlow<ProviderUnlockState> = mutable.asStateFlow()
    /**
     * Holds the most recent job so that a new action or cancel can stop it.
     */
    private var job: Job? = null

    fun load() = launch(showChecking = true) {
        val availability = unlocks.availability(key, country)
        val progress = if (availability.available) unlocks.saved(key, country) else null
        // Only unlocked progress is revealed, and an unavailable offer skips the saved-progress
        // lookup entirely.
        val reveal = if (progress?.unlocked == true) unlocks.reveal(key, country, progress.session) else null
        ProviderUnlockState(checking = false, availability = availability, progress = progress, reveal = reveal)
    }

    fun start(language: String) = launch {
        val created = unlocks.create(key, country, language)
        mutable.value.copy(progress = created, busy = false)
    }

    fun refresh() {
        // With no progress yet, a refresh falls back to a full load.
        val current = mutable.value.progress ?: return load()
        launch {
            val progress = unlocks.refresh(key, country, current.session)
            val reveal = if (progress.unlocked) unlocks.reveal(key, country, progress.session) else null
            mutable.value.copy(progress = progress, reveal = reveal, busy = false)
        }
    }

    fun cancel() { job?.cancel(); job = null }

    private fun launch(showChecking: Boolean = false, block: suspend () -> ProviderUnlockState) {
        job?.cancel()
        job = scope.launch {
            // Keeping an existing checking flag means a load cut short by a newer action still
            // shows as checking until that action ends.
            mutable.update { it.copy(busy = true, checking = showChecking || it.checking, failed = false, expired = false) }
            // Cancellation is rethrown below, so a replaced job ends without being reported as a
            // failure.
            try { mutable.value = block().copy(checking = false, busy = false) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                // An expired demo offer drops the saved progress; any other error is reported as a failure.
                val expired = error is DemoOfferException && error.expired
                mutable.update { it.copy(checking = false, busy = false, failed = !expired, expired = expired, progress = if (expired) null else it.progress) }
            }
        }
    }
}
