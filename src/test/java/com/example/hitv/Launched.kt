package com.example.hitv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts a test's activities and closes them after it, in the order started. Compose's UI dispatcher
 * outlives the test: leave it nothing queued, or the next test's frames never run; closing also
 * clears the view models, which release what they hold (the watch player and its threads).
 */
class Launched : ExternalResource() {
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    override fun after() {
        controllers.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }
}
