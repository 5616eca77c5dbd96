/*
 * Wraps the controller's load call as a no-argument function value.
 */
package com.example.hitv.ui.monetization

internal class ProviderUnlockLoadAction(private val controller: ProviderUnlockController) : () -> Unit {
    override fun invoke() = controller.load()
}
