/*
 * Identifies an offer session by id and token, with an expiresAt time.
 */
package com.example.hitv.data.monetization

data class OfferSession(
    val id: String,
    val token: String,
    val expiresAt: Long,
)
