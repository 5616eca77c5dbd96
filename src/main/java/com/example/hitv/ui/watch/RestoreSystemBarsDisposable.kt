/*
 * Cleanup for the watch screen's DisposableEffect: shows the system bars again and restores the
 * screen orientation saved in the model.
 */
package com.example.hitv.ui.watch

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class RestoreSystemBarsDisposable(
    private val activity: Activity?,
    private val model: WatchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is restored while the activity is being recreated for a configuration change.
        if (activity != null && !activity.isChangingConfigurations) {
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            // A null originalOrientation leaves the current orientation as it is.
            model.originalOrientation?.let { activity.requestedOrientation = it }
        }
    }
}
