/*
 * Publishes the seconds left until an epoch-second expiry, floored at zero, once per second until
 * cancelled.
 */
package com.example.hitv.ui.monetization

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ProduceStateScope<Long?>.countDown(expiry: Long) {
    while (isActive) {
        value = (expiry - System.currentTimeMillis() / 1000).coerceAtLeast(0)
        delay(1_000)
    }
}
