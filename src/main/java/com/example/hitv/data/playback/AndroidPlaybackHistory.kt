/*
 * Lazily creates one process-wide playback history repository, backed by a progress JSON file
 * under the app files directory or a given private directory.
 */
package com.example.hitv.data.playback

import android.content.Context
import com.example.hitv.data.discovery.AtomicTextStorage
import java.io.File

object AndroidPlaybackHistory {
    @Volatile private var instance: PlaybackHistoryRepository? = null

    fun get(context: Context, privateDirectory: File? = null): PlaybackHistoryRepository {
        instance?.let { return it }
        // This is double-checked locking, so privateDirectory only matters on the call that
        // creates the instance; later callers get the cached one.
        return synchronized(this) {
            instance ?: PlaybackHistoryRepository(
                AtomicTextStorage(
                    File(privateDirectory ?: context.applicationContext.filesDir, "playback/progress-v1.json"),
                    512 * 1024L,
                ),
            ).also { instance = it }
        }
    }
}
