package com.example.hitv.ui.monetization

/**
 * Same callback as LockerRefreshAction, with a block body.
 */
private class LockerRefreshAction2(private val model: MonetizationViewModel) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
