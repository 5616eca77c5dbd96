/*
 * A no-op probe: its hooks do nothing, start returns zero and snapshot returns an empty JSON
 * object.
 */
package com.example.hitv.data.monetization

import android.app.Activity

internal object StartupProbe {
    fun install() = Unit
    fun start(): Long = 0L
    fun created(activity: Activity, start: Long) = Unit

    fun snapshot(): String = "{}"
}
