package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.HomeCache

internal class HomeCacheMigration(
    private val current: ResourceCache,
    private val legacy: HomeCache,
) : ResourceCache {
    // On a miss for a home key, tries the non-extended home key, then the legacy per-locale cache.
    override fun read(key: String): String? = current.read(key) ?: run {
        // Matches whole home keys only, e.g. "/api/v1/home?locale=en-US&rows=extended" gives
        // en-US; other keys get no fallback.
        val locale = Regex("""/api/v1/home\?locale=([a-z]{2}-[A-Z]{2})(&rows=extended)?""")
            .matchEntire(key)
            ?.groupValues
            ?.get(1)
        val base = if (locale != null && key.endsWith("&rows=extended")) {
            current.read("/api/v1/home?locale=$locale")
        } else {
            null
        }
        base ?: locale?.let(legacy::read)
    }
    /**
     * Writes go only to the current cache.
     */
    override fun write(key: String, value: String) = current.write(key, value)
}
