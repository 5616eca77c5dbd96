/*
 * A backend GET that returns the response body as a string.
 */
package com.example.hitv.data.catalog

interface BackendClient {
    suspend fun get(
        path: String,
        query: Map<String, String>,
    ): String
}
