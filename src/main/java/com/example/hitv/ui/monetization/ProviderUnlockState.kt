/*
 * Holds one immutable snapshot of the unlock UI: status flags plus availability, offer progress
 * and reveal data, each null until set.
 */
package com.example.hitv.ui.monetization

import com.example.hitv.data.monetization.OfferProgress
import com.example.hitv.data.monetization.ProviderAvailability
import com.example.hitv.data.monetization.ProviderReveal

/**
 * A default instance starts with checking true. The poller refreshes only while busy is false,
 * reveal is null and progress is set.
 */
data class ProviderUnlockState(
    val checking: Boolean = true,
    val availability: ProviderAvailability? = null,
    val progress: OfferProgress? = null,
    val reveal: ProviderReveal? = null,
    val busy: Boolean = false,
    val failed: Boolean = false,
    val expired: Boolean = false,
)
