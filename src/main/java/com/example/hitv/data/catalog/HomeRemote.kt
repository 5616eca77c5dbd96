/*
 * Fetches the raw home response text for a locale, suspending while it waits.
 */
package com.example.hitv.data.catalog

interface HomeRemote {
    suspend fun fetch(locale: String): String
}
