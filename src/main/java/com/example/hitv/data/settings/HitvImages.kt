/*
 * Holds one process-wide Coil image loader whose disk and memory caches are shared with a
 * TemporaryImageCache. The cache size limits come from TemporaryImageCache. After each successful
 * load that has a disk cache key, the key is recorded on a background coroutine. A failed record
 * is ignored, so it never changes the load result.
 */
package com.example.hitv.data.settings

import android.content.Context
import coil3.EventListener
import coil3.ImageLoader
import coil3.decode.DataSource
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.example.hitv.data.discovery.AtomicTextStorage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.Path.Companion.toPath

class HitvImages private constructor(private val context: Context) {
    /**
     * SupervisorJob keeps one failed record job from cancelling later ones, and IO suits the
     * file-backed index. The scope is never cancelled, so it lives as long as the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built lazily in a folder under cacheDir; the loader and the cache port use this same
     * instance.
     */
    private val disk by lazy {
        DiskCache.Builder()
            .directory(
                context.cacheDir.resolve("coil3_disk_cache").absolutePath.toPath(),
            )
            .maxSizeBytes(TemporaryImageCache.MAX_DISK_BYTES)
            .build()
    }
    private val memory by lazy {
        MemoryCache.Builder()
            .maxSizeBytes(TemporaryImageCache.MAX_MEMORY_BYTES)
            .build()
    }

    /**
     * metadataBytes walks every file under four folders on each call; a missing folder adds 0.
     */
    val temporaryCache = TemporaryImageCache(
        images = object : ImageCachePort {
            // Uses the same disk and memory instances as imageLoader, so a key removed here drops
            // the entry the loader stored.
            override val diskBytes get() = disk.size
            override val memoryBytes get() = memory.size
            override fun remove(key: String) = disk.remove(key)
            override fun clear() {
                memory.clear()
                disk.clear()
            }
        },
        index = AtomicTextStorage(
            file = context.cacheDir.resolve("hitv-poster-index-v1.json"),
            maxBytes = 1024L * 1024L,
        ),
        metadataBytes = {
            listOf(
                context.cacheDir.resolve("discovery"),
                context.filesDir.resolve("catalog"),
                context.filesDir.resolve("articles"),
                context.filesDir.resolve("playback"),
            ).sumOf { root ->
                root.walkTopDown().filter(File::isFile).sumOf(File::length)
            }
        },
    )

    /**
     * Lazy, so the loader and its caches are built on first use.
     */
    val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(context)
            .diskCache { disk }
            .memoryCache { memory }
            .eventListener(object : EventListener() {
                override fun onSuccess(
                    request: ImageRequest,
                    result: SuccessResult,
                ) {
                    // A result without a disk cache key records nothing.
                    val key = result.diskCacheKey ?: return
                    // Launched off the callback so onSuccess returns at once.
                    scope.launch {
                        try {
                            // Coil already decoded, stored, and returned the bytes. Persist
                            // only the exact lightweight key.
                            temporaryCache.record(
                                key = key,
                                fetchedFromNetwork = result.dataSource == DataSource.NETWORK,
                            )
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation still reaches the coroutine instead of
                            // being swallowed by the general catch below.
                            throw e
                        } catch (e: Exception) {
                            // Bookkeeping failures must not affect image loading.
                        }
                    }
                }
            })
            .build()
    }

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully built instance.
         */
        @Volatile private var instance: HitvImages? = null

        fun get(context: Context): HitvImages =
            instance ?: synchronized(this) {
                // The lock is checked again so only the first caller builds the instance; its
                // application context is kept, never an activity.
                instance ?: HitvImages(context.applicationContext).also { instance = it }
            }
    }
}
