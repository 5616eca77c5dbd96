/*
 * Works through provider unlocking per media key and country: check availability, create a session
 * with a language or refresh an existing one, reveal the providers using that session, or load
 * saved progress, which may be null.
 */
package com.example.hitv.data.monetization

import com.example.hitv.model.MediaKey

interface ProviderUnlocks {
    suspend fun availability(key: MediaKey, country: String): ProviderAvailability
    suspend fun create(key: MediaKey, country: String, language: String): OfferProgress
    suspend fun refresh(key: MediaKey, country: String, session: OfferSession): OfferProgress
    suspend fun reveal(key: MediaKey, country: String, session: OfferSession): ProviderReveal
    suspend fun saved(key: MediaKey, country: String): OfferProgress?
}
