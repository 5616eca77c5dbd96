/*
 * Maps random UUID keys to a provider, start position and optional progress callback. Callers put,
 * read by key through get, position and progress, then remove to free a slot.
 */
package com.example.hitv.ui.embed

import com.example.hitv.data.embed.EmbedProvider

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Opaque handles for embed launches; at most four are held at a time.
internal object EmbedLaunches {
    private data class Launch(
        val provider: EmbedProvider,
        val position: Long,
        val progress: ((Long, Long, Boolean) -> Unit)?
    )
    private val launches = ConcurrentHashMap<String, Launch>()

    fun put(
        provider: EmbedProvider,
        position: Long = 0L,
        progress: ((Long, Long, Boolean) -> Unit)? = null
    ): String? = synchronized(this) { if (launches.size < 4) UUID.randomUUID().toString().also {
        launches[it] = Launch(provider, position, progress)
    } else null }
    /**
     * A null or unknown key gives null here, 0 from position and no call from progress.
     */
    fun get(key: String?): EmbedProvider? = key?.let { launches[it]?.provider }
    fun position(key: String?): Long = key?.let { launches[it]?.position } ?: 0L
    fun progress(key: String?, position: Long, duration: Long, paused: Boolean) {
        key?.let { launches[it]?.progress?.invoke(position, duration, paused) }
    }
    fun remove(key: String?) { key?.let { launches.remove(it) } }
}
