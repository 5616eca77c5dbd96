package com.example.hitv.ui.monetization

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Publishes the seconds left until [expiry] (epoch seconds) once per second, never below zero. */
internal suspend fun ProduceStateScope<Long>.countDown(expiry: Long) {
    while (isActive) {
        // Integer division drops milliseconds, e.g. expiry 100 at 99.9 s shows 1.
        value = (expiry - System.currentTimeMillis() / 1000).coerceAtLeast(0)
        delay(1_000)
    }
}
