/*
 * Bundles a session, its offers, a verified count, an unlock flag and a freshness flag that
 * defaults to true.
 */
package com.example.hitv.data.monetization

data class OfferProgress(
    val session: OfferSession,
    val offers: List<DemoOffer>,
    val verified: Int,
    val unlocked: Boolean,
    val fresh: Boolean = true,
)
