/*
 * Fetches the home catalog JSON for a locale through HttpBackendClient.
 */
package com.example.hitv.data.catalog

class HttpHomeRemote(private val baseUrl: String) : HomeRemote {
    override suspend fun fetch(locale: String): String =
        HttpBackendClient(baseUrl).get("/api/v1/home", mapOf("locale" to locale))
}
