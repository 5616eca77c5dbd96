/*
 * Immutable snapshot of the offer progress, plus busy, failure, expiry and sample-granted flags.
 */
package com.example.hitv.ui.monetization

import com.example.hitv.data.monetization.OfferProgress

data class MonetizationState(
    val progress: OfferProgress? = null,
    val busy: Boolean = false,
    val failed: Boolean = false,
    val expired: Boolean = false,
    val sampleReady: Boolean = false
)
