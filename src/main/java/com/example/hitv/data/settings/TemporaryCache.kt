/*
 * Reports cache usage, clears the cache, and removes expired entries.
 */
package com.example.hitv.data.settings

interface TemporaryCache {
    suspend fun usage(): CacheUsage
    suspend fun clear()
    suspend fun cleanExpired()
}
