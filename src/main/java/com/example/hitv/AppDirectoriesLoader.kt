/*
 * Resolves the files, cache and no-backup directories on the IO dispatcher and warms up the image
 * loader there. It then publishes the directories as the produced state.
 */
package com.example.hitv

import androidx.compose.runtime.ProduceStateScope
import com.example.hitv.data.settings.HitvImages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<AppDirectories?>.loadAppDirectories(
    activity: MainActivity
) {
    // value is assigned only after the whole IO block returns, including the image loader warmup.
    value = withContext(Dispatchers.IO) {
        val directories = AppDirectories(
            activity.applicationContext.filesDir,
            activity.applicationContext.cacheDir,
            activity.applicationContext.noBackupFilesDir
        )
        try {
            HitvImages.get(activity.applicationContext).imageLoader
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, while any other exception is
            // dropped.
            throw cause
        } catch (_: Exception) {
            // Warming up the image loader is best effort.
        }
        directories
    }
}
