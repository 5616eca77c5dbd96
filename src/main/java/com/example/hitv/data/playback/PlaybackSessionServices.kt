package com.example.hitv.data.playback

import android.content.Context
import com.example.hitv.data.accounts.AccountPlaybackProvider
import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.embed.ConfiguredServerEmbedProvider
import com.example.hitv.data.embed.EmbedProvider
import com.example.hitv.data.embed.EmbedResult
import com.example.hitv.data.embed.VidSrcEmbedProvider
import com.example.hitv.data.monetization.WatchOfferGate
import java.io.File
import okhttp3.OkHttpClient

class PlaybackSessionServices @JvmOverloads constructor(
    context: Context,
    base: String,
    files: File,
    private val accounts: AccountRepository? = null,
    watchOfferStorage: File? = null,
) {
    /**
     * This transport is shared by the embed providers; the account provider gets its own instance
     * for the same base.
     */
    private val transport = HttpPlaybackJsonTransport(base)
    /**
     * Without an account, resolve always reports DENIED rather than Unavailable.
     */
    val provider: PlaybackProvider = accounts?.let { signedIn ->
        AccountPlaybackProvider(signedIn, HttpPlaybackJsonTransport(base))
    } ?: object : PlaybackProvider {
        override suspend fun resolve(identity: CatalogPlaybackId) = PlaybackResult.Failed(ProviderIssue.DENIED)
    }
    var mediaClient: OkHttpClient? = null; private set
    var samples: OnlineSampleProvider? = null; private set
    var serverDirectory: WatchServerDirectory? = null; private set
    var watchOffers: WatchOfferGate? = null; private set
    /**
     * "vidsrc-mov" without an account yields Disabled; any other id goes to
     * ConfiguredServerEmbedProvider, even when accounts is null.
     */
    fun serverEmbedProvider(id: String): EmbedProvider = when (id) {
        "vidsrc-mov" -> accounts?.let { signedIn -> VidSrcEmbedProvider(false, signedIn, transport) } ?: object : EmbedProvider {
            override suspend fun resolve(identity: CatalogPlaybackId) = EmbedResult.Disabled
        }
        else -> ConfiguredServerEmbedProvider(id, transport, accounts)
    }
}
