/*
 * Wraps the view model's refresh as a plain no-argument callback.
 */
package com.example.hitv.ui.monetization

internal class LockerRefreshAction(private val model: MonetizationViewModel) : () -> Unit {
    override fun invoke() = model.refresh()
}
