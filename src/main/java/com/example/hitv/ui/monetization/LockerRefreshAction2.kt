/*
 * The same refresh callback as a function object, with a block body.
 */
package com.example.hitv.ui.monetization

internal class LockerRefreshAction2(private val model: MonetizationViewModel) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
