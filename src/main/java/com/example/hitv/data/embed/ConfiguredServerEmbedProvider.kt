/*
 * Asks the backend for an embed playback descriptor for one configured watch server and checks the
 * JSON reply strictly before handing it to the player. resolve routes calls through a request gate
 * keyed by account session epoch and catalog identity. request posts either anonymously or with a
 * bearer token, times the round trip and passes the raw body to decode. decode checks the version,
 * server, identity, expiry window, origins and optional owned video, and returns Ready or a
 * failure outcome. For authorized calls, the session epoch is compared after the reply, so a
 * session change during the request turns the result into Denied.
 */
package com.example.hitv.data.embed

import android.os.SystemClock

import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.data.playback.NativeStreamPolicy
import com.example.hitv.data.playback.PlaybackJsonTransport
import com.example.hitv.data.playback.PlaybackRequestGate
import com.example.hitv.data.playback.ServerJson
import com.example.hitv.data.playback.WatchServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException

import okhttp3.OkHttpClient

class ConfiguredServerEmbedProvider(
    internal val server: String,
    internal val transport: PlaybackJsonTransport,
    internal val accounts: AccountRepository? = null,
    private val client: OkHttpClient? = null,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000L },
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() },
) : EmbedProvider {
    private val requests = PlaybackRequestGate<EmbedResult>()
    // Construction throws IllegalArgumentException for an invalid server id and for "vidsrc-mov".
    init { require(WatchServer.validId(server) && server != "vidsrc-mov") }
    override fun mediaClient(): OkHttpClient? = client
    // Descriptors with a null accountEpoch (anonymous results) stay current whatever the account
    // state is. Account-bound ones lapse once the session epoch changes or no profile is signed
    // in.
    override fun isCurrent(descriptor: EmbedDescriptor): Boolean =
        descriptor.serverId == server && descriptor.backendAuthorized &&
            (descriptor.accountEpoch == null ||
                (descriptor.accountEpoch == accounts?.sessionEpoch && accounts?.state?.value?.profile != null))
    override suspend fun resolve(identity: CatalogPlaybackId): EmbedResult =
        requests.run(Pair(accounts?.sessionEpoch ?: 0L, identity), { EmbedResult.Failed }) {
            request(identity)
        }

    private suspend fun request(identity: CatalogPlaybackId): EmbedResult = try {
        val startedElapsed = elapsedClock()
        // Each call gets a fresh random key. It is sent as Idempotency-Key, and decode requires
        // authorization.requestId to match it.
        val key = UUID.randomUUID().toString()
        val body = JsonObject().apply { add("identity", VidSrcEmbedUrls.identityJson(identity)) }.toString()
        var authorizationEpoch: Long? = null
        // Posts anonymously when there is no repository or no signed-in profile; otherwise it
        // sends the bearer token.
        val raw = if (accounts == null || accounts.state?.value?.profile == null) {
            transport.post("/api/v2/playback/servers/$server/embed", body,
                mapOf("Idempotency-Key" to key))
        } else accounts.authorized(120L) { token ->
            authorizationEpoch = accounts.sessionEpoch
            transport.post("/api/v2/playback/servers/$server/embed", body, mapOf(
                "Authorization" to "Bearer $token", "Idempotency-Key" to key))
        }
        // Kept non-negative because decode rejects a negative elapsed time.
        val requestElapsed = (elapsedClock() - startedElapsed).coerceAtLeast(0L)
        val result = decode(raw, identity, requestElapsed, key)
        // Even a successful decode becomes Denied if the session changed or the profile signed out
        // during the call.
        if (authorizationEpoch != null &&
            (authorizationEpoch != accounts?.sessionEpoch || accounts?.state?.value?.profile == null)
        ) EmbedResult.Denied
        else if (result is EmbedResult.Ready) {
            // Stamps the authorizing epoch so isCurrent can tie the descriptor to that session.
            EmbedResult.Ready(result.descriptor.copy(accountEpoch = authorizationEpoch))
        } else result
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught below as Failed.
        throw error
    } catch (error: BackendHttpException) {
        // Maps HTTP statuses: 401 to sign-in, 403 to denied, 410 to expired, 404 and 422 to
        // unavailable, and anything else to failed.
        when (error.status) {
            401 -> EmbedResult.SignInRequired
            403 -> EmbedResult.Denied
            410 -> EmbedResult.Expired
            422 -> EmbedResult.Unavailable
            404 -> EmbedResult.Unavailable
            else -> EmbedResult.Failed
        }
    } catch (_: Exception) {
        EmbedResult.Failed
    }

    // Any failed require, parse error or cast error inside runCatching becomes Failed, while the
    // explicit Expired returns pass through.
    fun decode(
        raw: String,
        identity: CatalogPlaybackId,
        requestElapsedMillis: Long = 0L,
        expectedRequestId: String? = null,
    ): EmbedResult = runCatching {
        // The body size is capped at 32768 UTF-8 bytes before parsing.
        require(raw.toByteArray(Charsets.UTF_8).size <= 32_768)
        val root = JsonParser.parseString(raw).asJsonObject
        require(ServerJson.integer(root, "apiVersion") == 1L)
        val data = root.getAsJsonObject("data")
        require(ServerJson.string(data, "mode") == "embed" &&
            ServerJson.string(data, "provider") == server &&
            ServerJson.string(data, "serverId") == server)
        require(ServerJson.identity(data.getAsJsonObject("identity"), identity))
        val authorization = data.getAsJsonObject("authorization")
        require(ServerJson.boolean(authorization, "embedPlayback"))
        val expiresAt = ServerJson.integer(authorization, "expiresAt")
        val now = clock()
        // The paired check is used only when a request id is expected and the server sent
        // issuedAt.
        val paired = expectedRequestId != null && authorization.has("issuedAt")
        val embedMonotonic: Long?
        val serverExpiresAt: Long
        if (paired) {
            require(ServerJson.string(authorization, "requestId") == expectedRequestId)
            val issuedAt = ServerJson.integer(authorization, "issuedAt")
            // issuedAt must be within 60 seconds of the local clock either way.
            require(issuedAt <= now + 60L && now - 60L <= issuedAt)
            val maxDuration = expiresAt - issuedAt
            require(maxDuration in 1L..300L &&
                requestElapsedMillis >= 0L)
            // Shrink the granted lifetime by the round trip (rounded up to seconds) plus a small margin.
            val budget = (
                maxDuration - ((requestElapsedMillis + 999L) / 1_000L) - 2L
                ).takeIf { it > 0L } ?: return@runCatching EmbedResult.Expired
            serverExpiresAt = minOf(expiresAt, now + budget)
            if (serverExpiresAt <= now) return@runCatching EmbedResult.Expired
            // Converts the remaining seconds into an elapsedRealtime deadline, so it is immune to
            // wall-clock changes.
            embedMonotonic = elapsedClock() + (serverExpiresAt - now) * 1_000L
        } else {
            if (expiresAt <= now) return@runCatching EmbedResult.Expired
            // An unpaired reply may not grant more than 300 seconds from now.
            require(expiresAt <= now + 300L)
            embedMonotonic = null
            serverExpiresAt = expiresAt
        }
        val embed = data.getAsJsonObject("embed")
        val url = ServerJson.string(embed, "url")
        val origins = embed.getAsJsonArray("resourceOrigins").map {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
            it.asString
        }
        // There must be 1 to 12 distinct origins, each already in normalized origin form.
        require(origins.size in 1..12 &&
            origins.distinct().size == origins.size)
        require(origins.all { EmbedNavigationPolicy.origin(it) == it })
        val pinned = requireNotNull(EmbedNavigationPolicy.origin(url))
        require(origins.contains(pinned))
        val navigation = embed.getAsJsonArray("navigationOrigins").map { it.asString }
        // Navigation must be exactly the page's own origin, and the URL may not carry a fragment
        // or user info.
        require(navigation == listOf(pinned) &&
            URI(url).rawFragment == null && URI(url).userInfo == null)
        // An owned video is allowed only on the bundled owned-player page. The video must come
        // from a listed origin other than the app-assets origin and pass NativeStreamPolicy for
        // the listed hosts.
        val ownedVideo = embed.getAsJsonObject("ownedVideo")?.let {
            require(url == "https://appassets.androidplatform.net/owned-player/index.html" &&
                ServerJson.string(it, "format") == "mp4")
            val videoUrl = ServerJson.string(it, "url")
            require(origins.contains(EmbedNavigationPolicy.origin(videoUrl)) &&
                EmbedNavigationPolicy.origin(videoUrl) !=
                "https://appassets.androidplatform.net")
            require(NativeStreamPolicy.valid(
                videoUrl,
                origins.mapNotNull { URI(it).host }.toSet(),
            ))
            val title = ServerJson.string(it, "title")
            val credit = ServerJson.string(it, "credit")
            require(title.length in 1..240)
            require(credit.length in 1..4_000)
            OwnedEmbedVideo(videoUrl, title, credit)
        }
        // The owned-player page and ownedVideo must appear together or not at all.
        require((url == "https://appassets.androidplatform.net/owned-player/index.html") == (ownedVideo != null))
        // expiresAtSeconds holds the shortened local deadline, while serverExpiresAtSeconds keeps
        // the raw server expiry.
        val descriptor = EmbedDescriptor(
            url = url,
            resourceOrigins = origins.toSet(),
            expiresAtSeconds = serverExpiresAt,
            identity = identity,
            serverId = server,
            backendAuthorized = true,
            ownedVideo = ownedVideo,
            expiresElapsedRealtimeMillis = embedMonotonic,
            serverExpiresAtSeconds = expiresAt,
            )
        // As a final gate, the navigation policy built from the descriptor must accept its own
        // URL.
        require(EmbedNavigationPolicy(descriptor).navigation(url))
        EmbedResult.Ready(descriptor)
    }.getOrDefault(EmbedResult.Failed)
}
