package com.example.hitv.data.playback

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.AssetDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException
import okhttp3.OkHttpClient

/**
 * Opens a source's media: the bundled demo from assets under asset:///watch/, everything else over
 * https through the given client, each open first checked against the authorization.
 */
object PlaybackTransport {
    fun factory(
        context: Context,
        source: PlaybackSource,
        client: OkHttpClient?,
        authorization: PlaybackAuthorization,
    ): DataSource.Factory {
        val app = context.applicationContext
        return DataSource.Factory { Routed(app, source, client, authorization) }
    }

    private class Routed(
        private val context: Context,
        private val source: PlaybackSource,
        private val client: OkHttpClient?,
        private val authorization: PlaybackAuthorization,
    ) : DataSource {
        private val listeners = mutableListOf<TransferListener>()
        private var delegate: DataSource? = null

        override fun addTransferListener(transferListener: TransferListener) {
            listeners += transferListener
        }

        override fun open(dataSpec: DataSpec): Long {
            val uri = dataSpec.uri.toString()
            val opened = when {
                // Only the bundled demo, which has no online session, reads from assets.
                uri.startsWith("asset:///watch/") && source.originalDemo && source.onlineSessionId == null -> AssetDataSource(context)
                dataSpec.uri.scheme == "https" && client != null -> {
                    // Checked on every open, so a revoked or lapsed grant stops segment and
                    // subtitle reads too.
                    if (!authorization.permits(uri, System.currentTimeMillis() / 1_000L)) throw MediaAuthorizationExpired()
                    OkHttpDataSource.Factory(client).createDataSource()
                }
                else -> throw IOException("Unsupported media URI")
            }
            listeners.forEach(opened::addTransferListener)
            delegate = opened
            return opened.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            delegate?.read(buffer, offset, length) ?: throw IOException("Not opened")

        override fun getUri(): Uri? = delegate?.uri

        override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: emptyMap()

        override fun close() {
            try { delegate?.close() } finally { delegate = null }
        }
    }
}
