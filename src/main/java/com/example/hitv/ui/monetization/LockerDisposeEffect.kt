/*
 * Lets a disposable effect cancel the view model's pending work when the effect is disposed.
 */
package com.example.hitv.ui.monetization

import androidx.compose.runtime.DisposableEffectResult

internal class LockerDisposeEffect(private val model: MonetizationViewModel) : DisposableEffectResult {
    override fun dispose() = model.cancelPending()
}
