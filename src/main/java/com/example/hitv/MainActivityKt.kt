/*
 * Wraps a cache or text storage so the factory lambda builds the real instance on first read or
 * write, and every later call reuses it.
 */
package com.example.hitv

import com.example.hitv.data.discovery.ResourceCache
import com.example.hitv.data.discovery.TextStorage

internal fun deferredCache(create: () -> ResourceCache): ResourceCache = object : ResourceCache {
    // lazy defaults to synchronized initialization, so concurrent first calls run create only
    // once.
    private val actual by lazy(create)
    override fun read(key: String): String? = actual.read(key)
    override fun write(key: String, value: String) = actual.write(key, value)
}

internal fun deferredTextStorage(create: () -> TextStorage): TextStorage = object : TextStorage {
    private val actual by lazy(create)
    override fun read(): String? = actual.read()
    override fun write(value: String) = actual.write(value)
}
