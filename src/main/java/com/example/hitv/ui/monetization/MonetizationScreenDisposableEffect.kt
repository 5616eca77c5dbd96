/*
 * Undoes a monetization screen's effect when it leaves composition, stopping lifecycle callbacks
 * and cancelling pending model work and test ads.
 */
package com.example.hitv.ui.monetization

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.example.hitv.data.monetization.AdPhase
import com.example.hitv.data.monetization.NativeTestAds

class MonetizationScreenDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: MonetizationViewModel,
    private val ads: NativeTestAds
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so no lifecycle event can reach the model while the cancellations below
        // run.
        lifecycle.removeObserver(observer)
        model.cancelPending()
        ads.cancel()
        // A rewarded ad that already granted its reward is left to finish.
        if (model.rewarded.state.value.phase != AdPhase.REWARDED) model.rewarded.cancel()
    }
}
