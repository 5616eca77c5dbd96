/*
 * Resolves a playback id to an embed result; by default every descriptor counts as current and no
 * media HTTP client is supplied.
 */
package com.example.hitv.data.embed

import com.example.hitv.data.playback.CatalogPlaybackId

import okhttp3.OkHttpClient

interface EmbedProvider {
    suspend fun resolve(identity: CatalogPlaybackId): EmbedResult
    fun isCurrent(descriptor: EmbedDescriptor): Boolean = true
    fun mediaClient(): OkHttpClient? = null
}
