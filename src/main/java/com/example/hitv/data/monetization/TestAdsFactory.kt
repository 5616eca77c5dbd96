/*
 * Supplies a NativeTestAds that never shows an ad: prepare reports DISABLED at once, privacy
 * finishes with false, and show and cancel do nothing.
 */
package com.example.hitv.data.monetization

import android.app.Activity

internal object TestAdsFactory {
    fun create(): NativeTestAds = object : NativeTestAds {
        override fun prepare(activity: Activity, callback: (AdEvent) -> Unit) = callback(AdEvent.DISABLED)
        override fun privacy(activity: Activity, finished: (Boolean) -> Unit) = finished(false)
        override fun show(activity: Activity) = Unit
        override fun cancel() = Unit
    }
}
