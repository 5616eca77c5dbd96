/*
 * Runs one rewarded-ad attempt at a time as a state machine exposed through a StateFlow. begin
 * opens an attempt in CONSENT and returns a generation number that callers pass back with every
 * AdEvent, show moves READY to SHOWING, and cancel ends the attempt. Events carrying an older
 * generation, or arriving after a terminal phase, are ignored.
 */
package com.example.hitv.data.monetization

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RewardedFlow {
    private val mutable = MutableStateFlow(RewardedState())
    val state: StateFlow<RewardedState> = mutable.asStateFlow()
    private var generation = 0L

    fun begin(): Long {
        generation += 1
        mutable.value = RewardedState(AdPhase.CONSENT)
        return generation
    }

    fun show(): Boolean {
        if (mutable.value.phase != AdPhase.READY) return false
        mutable.value = mutable.value.copy(phase = AdPhase.SHOWING)
        return true
    }

    fun event(attempt: Long, event: AdEvent) {
        // Example: begin returns 3 and cancel raises generation to 4, so a late event(3, LOADED)
        // is dropped.
        if (attempt != generation || mutable.value.phase in terminal) return
        val current = mutable.value
        mutable.value = when (event) {
            AdEvent.CONSENT_ALLOWED -> if (current.phase == AdPhase.CONSENT) RewardedState(AdPhase.LOADING) else current
            AdEvent.LOADED -> if (current.phase == AdPhase.LOADING) RewardedState(AdPhase.READY) else current
            AdEvent.EARNED -> if (current.phase == AdPhase.SHOWING) current.copy(earned = true) else current
            // Dismissal settles the outcome: REWARDED only if EARNED arrived while showing,
            // otherwise CANCELLED.
            AdEvent.DISMISSED -> if (current.phase == AdPhase.SHOWING) RewardedState(
                if (current.earned) AdPhase.REWARDED else AdPhase.CANCELLED,
                current.earned
            ) else current
            // These three end the attempt from any non-terminal phase.
            AdEvent.CONSENT_BLOCKED -> RewardedState(AdPhase.CONSENT_BLOCKED)
            AdEvent.DISABLED -> RewardedState(AdPhase.DISABLED)
            AdEvent.FAILED -> RewardedState(AdPhase.FAILED)
        }
    }

    fun cancel() {
        generation += 1
        mutable.value = RewardedState(AdPhase.CANCELLED)
    }

    private companion object {
        val terminal = setOf(AdPhase.REWARDED, AdPhase.CANCELLED, AdPhase.FAILED, AdPhase.CONSENT_BLOCKED, AdPhase.DISABLED)
    }
}
