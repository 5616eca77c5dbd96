/*
 * Serves as the cleanup result of a Compose DisposableEffect, removing the lifecycle observer when
 * the effect leaves composition or restarts.
 */
package com.example.hitv.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
