/*
 * Works out whether a scope's content needs a watch offer, and as an OkHttp interceptor attaches
 * the granted entitlement to playback requests. offers builds a LocalDemoOffers per scope, and its
 * grant callback stores a token and expiry in capability. check clears capability, asks the server
 * for the policy, and then either returns null or returns the offers for the caller to continue
 * with. intercept reads capability on each outgoing request.
 */
package com.example.hitv.data.monetization

import com.example.hitv.data.discovery.AtomicTextStorage
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

internal class WatchOfferGate(
    private val base: String,
    private val directory: File
) : Interceptor {
    /**
     * Grant callbacks and check write this while intercept reads it on other threads, hence
     * volatile; the Long is an expiry in epoch seconds.
     */
    @Volatile private var capability: Pair<String, Long>? = null
    private val mutex = Mutex()

    fun offers(scope: WatchOfferScope): LocalDemoOffers {
        // The file name is the lowercase hex SHA-256 of the scope key (64 characters), so each
        // scope gets its own file whatever characters the key contains.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(scope.key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return LocalDemoOffers(
            baseUrl = base,
            storage = AtomicTextStorage(File(directory, "$digest.json"), 65536L),
            scope = scope,
            onGrant = { token, expires -> capability = token to expires }
        )
    }

    /**
     * The mutex serializes checks, so one check cannot clear capability while another is
     * mid-request.
     */
    suspend fun check(scope: WatchOfferScope): DemoOffers? = mutex.withLock {
        withContext(Dispatchers.IO) {
            capability = null
            val offers = offers(scope)
            val status = offers.request(
                "POST",
                "/api/v1/offers/watch/policy",
                body = scope.body().toString()
            )
            // Throws IllegalArgumentException unless the reply is simulated and echoes this
            // scope's key and server.
            require(
                status["mode"].asString == "simulated" &&
                    status["contentKey"].asString == scope.key &&
                    status["serverId"].asString == scope.server
            )
            if (!status["required"].asBoolean) return@withContext null
            // A saved record reported as expired counts as none; any other failure reaches the
            // caller.
            val saved = runCatching { offers.saved() }.getOrElse { error ->
                if ((error as? DemoOfferException)?.expired == true) null else throw error
            }
            // Only a fresh, unlocked saved session is replayed here; in every other case the
            // caller receives the offers.
            if (saved?.fresh == true && saved.unlocked) {
                offers.play(saved.session)
                null
            } else {
                offers
            }
        }
    }

    // Adds the unexpired watch entitlement only to playback session/embed POSTs aimed at the sample host or the base server.
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val local = URI(base)
        val fixedTestUrl = url.scheme == "https" &&
            url.host == "sample.hitv.test" &&
            url.port == 8443
        val isLocal = fixedTestUrl || (
            url.scheme == local.scheme &&
                url.host == local.host &&
                url.port == (local.port.takeIf { it != -1 } ?: HttpUrl.defaultPort(local.scheme))
            )
        val path = url.encodedPath
        // An expiry of 1000 with the clock at 1000.4 s gives 1000 > 1000, which is false, so the
        // token is skipped.
        val current = capability?.takeIf { it.second > System.currentTimeMillis() / 1_000L }
        val protectedResolve = request.method == "POST" && path.startsWith("/api/v2/playback/") &&
            (path.contains("/sessions") || path.endsWith("/embed"))
        return chain.proceed(
            if (isLocal && protectedResolve && current != null) {
                request.newBuilder().header("X-HITV-Watch-Entitlement", current.first).build()
            } else {
                request
            }
        )
    }
}
