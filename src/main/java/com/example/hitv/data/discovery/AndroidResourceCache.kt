/*
 * Stores cache entries as files in one directory, each named by a SHA-256 of the base URL's hash
 * and the key, so the same key under different base URLs maps to different files. Reads and writes
 * go through AtomicTextStorage with a per-entry size cap, and each write then trims the directory
 * to the entry-count and byte limits.
 */
package com.example.hitv.data.discovery

import java.io.File
import java.security.MessageDigest

class AndroidResourceCache(
    private val directory: File,
    baseUrl: String,
    private val maxEntries: Int = 64,
    private val maxBytes: Long = 64L * 1024L * 1024L,
    private val maxEntryBytes: Long = 3L * 1024L * 1024L
) : ResourceCache {

    init {
        require(maxEntries > 0)
        require(maxEntryBytes > 0)
        require(maxBytes >= maxEntryBytes)
    }

    private val namespace = hash(baseUrl)

    private fun file(key: String): File {
        val digest = hash("$namespace:$key")
        return File(directory, "$digest.json")
    }

    override fun read(key: String): String? = AtomicTextStorage(file(key), maxEntryBytes).read()

    override fun write(key: String, value: String) {
        val destination = file(key)
        AtomicTextStorage(destination, maxEntryBytes).write(value)
        // Keeps the entry just written first, then the newest; evicts beyond the count or size limits.
        val files = directory.listFiles()
            ?.filter { it.name.matches(Regex("[a-f0-9]{64}\\.json")) }
            ?.sortedWith(compareByDescending<File> { it == destination }.thenByDescending(File::lastModified))
            ?: return
        // Sizes accumulate in sorted order; a file at index maxEntries or later, or one that
        // pushes the total over maxBytes, is deleted, but the entry just written is always kept.
        var retainedBytes = 0L
        files.forEachIndexed { index, file ->
            retainedBytes += file.length()
            if (file != destination && (index >= maxEntries || retainedBytes > maxBytes)) file.delete()
        }
    }

    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
