/*
 * Keeps a JSON index of image keys and timestamps in text storage next to an image cache, so old
 * images can be evicted and expired. Each public operation runs on the dispatcher under one mutex.
 * The parsed index is kept in memory after the first read, and every save replaces it.
 */
package com.example.hitv.data.settings

import com.example.hitv.data.discovery.TextStorage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TemporaryImageCache(
    private val images: ImageCachePort,
    private val index: TextStorage,
    private val metadataBytes: () -> Long,
    private val clock: () -> Long = System::currentTimeMillis,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : TemporaryCache {
    private val mutex = Mutex()
    /**
     * Null until the first successful read; after that, reads within the mutex skip storage.
     */
    private var cachedIndex: Map<String, Long>? = null

    override suspend fun usage(): CacheUsage = withContext(dispatcher) {
        mutex.withLock {
            CacheUsage(images.diskBytes, images.memoryBytes, metadataBytes())
        }
    }

    suspend fun record(key: String, fetchedFromNetwork: Boolean) {
        withContext(dispatcher) {
            // Blank or oversized keys are dropped without touching the index.
            if (key.isBlank() || key.length > 1024) return@withContext
            mutex.withLock {
                val current = readIndex()
                // A key that is already indexed and was not fetched from the network keeps its
                // first timestamp and causes no write.
                if (fetchedFromNetwork || key !in current) {
                    val next = LinkedHashMap(current)
                    // Evict the oldest entry to make room for a new key.
                    if (key !in next && next.size >= MAX_ENTRIES) {
                        // minBy returns the first smallest timestamp, so ties go to the earlier
                        // key in iteration order.
                        val oldest = next.minBy { (_, timestamp) -> timestamp }
                        images.remove(oldest.key)
                        next.remove(oldest.key)
                    }
                    // Clamping to zero matches readIndex, which drops negative timestamps.
                    if (fetchedFromNetwork || key !in next) next[key] = clock().coerceAtLeast(0L)
                    saveIndex(next)
                }
            }
        }
    }

    override suspend fun clear() = withContext(dispatcher) {
        mutex.withLock { images.clear(); saveIndex(emptyMap()) }
    }

    override suspend fun cleanExpired() = withContext(dispatcher) {
        mutex.withLock {
            val now = clock()
            val current = readIndex()
            // A timestamp later than now is kept. For example, timestamp 0 expires once now
            // reaches 604,800,000.
            val expired = current.filterValues { timestamp -> now >= timestamp && now - timestamp >= MAX_AGE_MILLIS }.keys
            val next = current.toMutableMap()
            // An entry whose image removal returns false stays indexed and is retried on the next
            // run.
            expired.forEach { key -> if (images.remove(key)) next.remove(key) }
            if (expired.isNotEmpty()) saveIndex(next)
        }
    }

    /**
     * Missing or over-1 MiB text gives an empty index. Only the first 512 entries are read, and
     * non-numeric or negative values are skipped.
     */
    private fun readIndex(): Map<String, Long> = cachedIndex ?: try {
        (index.read()?.takeIf { it.length <= 1024 * 1024 }?.let { raw ->
            JsonParser.parseString(raw).asJsonObject.entrySet().take(MAX_ENTRIES).mapNotNull { (key, value) ->
                val timestamp = value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
                key.takeIf { it.isNotBlank() && it.length <= 1024 && timestamp != null && timestamp >= 0 }
                    ?.let { it to timestamp!! }
            }.toMap(LinkedHashMap())
        } ?: emptyMap()).also { cachedIndex = it }
    } catch (e: java.io.IOException) {
        // A failed storage read propagates, so no empty index is saved over the stored one.
        throw e
    } catch (e: Exception) {
        // Parse failures are not cached, so the next call reads storage again.
        emptyMap()
    }

    private fun saveIndex(entries: Map<String, Long>) {
        val json = JsonObject().apply { entries.forEach { (key, value) -> addProperty(key, value) } }.toString()
        index.write(json)
        // Stores a copy so later changes to the caller's map do not reach the cache.
        cachedIndex = entries.toMap()
    }

    companion object {
        const val MAX_ENTRIES = 512
        const val MAX_MEMORY_BYTES = 16L * 1024 * 1024
        const val MAX_DISK_BYTES = 64L * 1024 * 1024
        const val MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1_000
    }
}
