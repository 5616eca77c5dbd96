/*
 * Lets a Compose disposable effect cancel the controller's work when the effect leaves
 * composition.
 */
package com.example.hitv.ui.monetization

import androidx.compose.runtime.DisposableEffectResult

internal class ProviderUnlockDisposable(private val controller: ProviderUnlockController) : DisposableEffectResult {
    override fun dispose() = controller.cancel()
}
