/*
 * Drives ads on an Activity. prepare reports AdEvent values to its callback, and privacy reports a
 * Boolean when it finishes.
 */
package com.example.hitv.data.monetization

import android.app.Activity

interface NativeTestAds {
    fun privacy(activity: Activity, finished: (Boolean) -> Unit)
    fun prepare(activity: Activity, callback: (AdEvent) -> Unit)
    fun show(activity: Activity)
    fun cancel()
}
