/*
 * Creates, refreshes and plays offer sessions. saved may return null progress.
 */
package com.example.hitv.data.monetization

interface DemoOffers {
    suspend fun create(language: String): OfferProgress
    suspend fun refresh(session: OfferSession): OfferProgress
    suspend fun play(session: OfferSession)
    suspend fun saved(): OfferProgress?
}
