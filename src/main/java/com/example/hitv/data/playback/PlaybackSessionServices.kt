package com.example.hitv.data.playback

import android.content.Context
import com.example.hitv.data.accounts.AccountPlaybackProvider
import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.discovery.AtomicTextStorage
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
    // Without offer storage there is no gate, and playback requests carry no entitlement.
    internal val watchOffers: WatchOfferGate? = watchOfferStorage?.let { WatchOfferGate(base, it) }
    private val http = OkHttpClient.Builder().apply { watchOffers?.let(::addInterceptor) }.build()
    /**
     * This transport is shared by the embed providers, the server list and the samples; the account
     * provider gets its own instance for the same base.
     */
    private val transport = HttpPlaybackJsonTransport(base, client = http)
    /**
     * Without an account, resolve always reports DENIED rather than Unavailable. With one, the
     * primary server and every other native server resolve through the account, each other server
     * in its own scoped namespace.
     */
    val provider: PlaybackProvider = accounts?.let { signedIn ->
        ServerPlaybackRegistry(AccountPlaybackProvider(signedIn, HttpPlaybackJsonTransport(base, client = http))) { id ->
            AccountPlaybackProvider(signedIn, ScopedPlaybackTransport(HttpPlaybackJsonTransport(base, client = http), id))
        }
    } ?: object : PlaybackProvider {
        override suspend fun resolve(identity: CatalogPlaybackId) = PlaybackResult.Failed(ProviderIssue.DENIED)
    }
    val mediaClient: OkHttpClient = OkHttpClient()
    val samples: OnlineSampleProvider = SessionPlaybackClient(transport, AtomicTextStorage(File(files, "playback/demo-session-v1.json"), 4096L))
    val serverDirectory = WatchServerDirectory(transport, accounts)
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
