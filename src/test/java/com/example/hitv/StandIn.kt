package com.example.hitv

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import stubs.Backend

/** Starts the stand-in backend of stubs/ once per test JVM (Robolectric's sandboxes share the JVM). */
object StandIn {
    /** The running stand-in; typed Any because each Robolectric sandbox loads its own copy of the class. */
    fun start(): Any {
        // Compose's main dispatcher outlives Robolectric's looper reset: a dispatch still pending when
        // an earlier test ended stays marked scheduled, and nothing queued behind it would run again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ui.javaClass.declaredFields.filter { it.name.startsWith("scheduled") }.forEach { it.isAccessible = true; it.setBoolean(ui, false) }
        ui.dispatch(EmptyCoroutineContext, Runnable {})
        return synchronized(System.getProperties()) {
            System.getProperties().getOrPut("hitv.stand-in") { Backend.start() }
        }
    }
}
