/*
 * Contract for resolving an online sample stream and its media client; isSampleCurrent reports
 * false unless overridden.
 */
package com.example.hitv.data.playback

import okhttp3.OkHttpClient

interface OnlineSampleProvider {
    suspend fun resolveSample(
        identity: CatalogPlaybackId?,
        locale: String,
        kind: StreamKind,
    ): PlaybackResult
    suspend fun mediaClient(): OkHttpClient?
    fun isSampleCurrent(source: PlaybackSource): Boolean = false
}
