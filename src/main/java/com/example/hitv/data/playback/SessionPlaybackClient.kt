/*
 * Resolves playback sessions through a JSON transport. It caches a bearer token in text storage,
 * checks every response field strictly, and maps failures to PlaybackResult values. Requests go
 * from resolve or resolveSample into a private resolve, which runs under a mutex with a timeout:
 * it calls token(), posts a new session or refreshes one, then passes the reply through decode and
 * the BackendPlaybackProvider decoder. The sample session's state (activeId, activeKey,
 * activeSampleGrant) decides whether a request refreshes an existing session. renew takes
 * renewalMutex and then mutex, and keeps bounded caches of finished renewals and idempotency keys.
 * publicCatalog switches the paths, the expected realm and the allowed kinds of request.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.catalog.BackendClient
import com.example.hitv.data.discovery.TextStorage
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * The clock returns whole seconds; every expiry in this class is compared in seconds.
 */
class SessionPlaybackClient internal constructor(
    private val transport: PlaybackJsonTransport,
    private val credentials: TextStorage,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000L },
    private val clientFactory: suspend () -> OkHttpClient? = { null },
    private val publicCatalog: Boolean = false,
) : RenewablePlaybackProvider, OnlineSampleProvider {
    // Serializes token fetches and session posts, so two requests cannot authenticate at once or
    // overwrite activeId and activeKey halfway through.
    private val mutex = Mutex()
    // Server id of the last sample session that decoded as Ready; a refresh is only sent when the
    // request key also matches activeKey.
    private var activeId: String? = null
    private var activeKey: String? = null
    // Volatile because isSampleCurrent reads it without taking either lock.
    @Volatile private var activeSampleGrant: PlaybackSource? = null
    private val renewalMutex = Mutex()
    // Holds Ready renewal results per source object; insertion order makes the first key the
    // oldest, which is evicted once there are more than 4.
    private val completed = LinkedHashMap<SourceKey, PlaybackResult.Ready>()
    // Keeps one idempotency key per source, so a retried renewal of the same source sends the same
    // key; at most 8 are kept.
    private val renewalKeys = LinkedHashMap<SourceKey, String>()
    // The decoder only parses text; its BackendClient throws on any get call.
    private val decoder = BackendPlaybackProvider(
        object : BackendClient {
            override suspend fun get(path: String, query: Map<String, String>): String =
                error("Decode only")
        },
        clock,
    )

    private val sessionPath: String
        get() = if (publicCatalog) "/api/v2/playback/public/sessions" else "/api/v2/playback/sessions"

    // Accepts only a JSON number whose text is a non-negative integer without leading zeros: 0 and
    // 42 pass, while 01, 1.0 and -5 throw.
    private fun JsonObject.integer(key: String): Long =
        this[key].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asString
            ?.takeIf { it matches Regex("0|[1-9][0-9]*") }
            ?.toLong()
            ?: throw IllegalArgumentException("Failed requirement.")

    private fun root(raw: String): JsonObject {
        // Rejects bodies over 262,144 UTF-8 bytes before parsing.
        require(raw.toByteArray(Charsets.UTF_8).size <= 262_144)
        val root = JsonParser.parseString(raw).asJsonObject
        require(root.integer("apiVersion") == 1L)
        return root
    }

    // Requires a real JSON boolean, so the string "true" is rejected; a missing key also throws.
    private fun JsonObject.bool(key: String): Boolean {
        val value = this[key]
        require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
        return value.asBoolean
    }

    private suspend fun token(): String {
        // Stored text that is unreadable or not a JSON object is treated as having no token.
        val stored = runCatching {
            credentials.read()?.let { JsonParser.parseString(it).asJsonObject }
        }.getOrNull()
        // Reuses the stored token only if it is 64 lowercase hex characters and has more than 30 s
        // left: with the clock at 1000, expiresAt 1031 is reused and 1030 is not.
        if (stored != null && runCatching {
                stored.integer("expiresAt") > clock() + 30 &&
                    stored["token"].asString.matches(Regex("[a-f0-9]{64}"))
            }.getOrDefault(false)
        ) return stored["token"].asString
        // Sends a fresh random nonce on every authentication.
        val body = JsonObject().apply {
            addProperty("clientNonce", UUID.randomUUID().toString())
        }
        val authPath = if (publicCatalog) "/api/v2/playback/public/auth" else "/api/v2/playback/demo/auth"
        val responseRoot = root(transport.post(authPath, body.toString()))
        val data = responseRoot.getAsJsonObject("data")
        val expectedRealm = if (publicCatalog) "public-catalog" else "local-demo"
        // The realm and the authorization flag must both match the current mode.
        require(
            data["realm"].asString == expectedRealm &&
                data.bool("catalogPlaybackAuthorized") == publicCatalog,
        )
        val sessionToken = data["accessToken"].asString
        val expiresAt = data.integer("expiresAt")
        // The new token must expire in the future and no later than 7,200 s from now.
        require(
            sessionToken.matches(Regex("[a-f0-9]{64}")) &&
                expiresAt > clock() &&
                expiresAt <= clock() + 7_200,
        )
        // The token is written only after validation, so storage never holds a rejected token.
        credentials.write(
            JsonObject().apply {
                addProperty("token", sessionToken)
                addProperty("expiresAt", expiresAt)
            }.toString(),
        )
        return sessionToken
    }

    // Season and episode are written as explicit nulls, so the structural comparison in decode
    // matches the echoed identity exactly; a null id becomes JSON null. A non-numeric contentId
    // throws.
    private fun identity(id: CatalogPlaybackId?): com.google.gson.JsonElement =
        id?.let {
            JsonObject().apply {
                addProperty("mediaType", if (it.key.mediaType == MediaType.TV) "tv" else "movie")
                addProperty("tmdbId", it.key.contentId.toLong())
                if (it.season == null) add("season", JsonNull.INSTANCE) else addProperty("season", it.season)
                if (it.episode == null) add("episode", JsonNull.INSTANCE) else addProperty("episode", it.episode)
            }
        } ?: JsonNull.INSTANCE

    override suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult =
        resolve(identity, locale = "en-US", kind = StreamKind.MP4, sample = false)

    override suspend fun resolveSample(
        identity: CatalogPlaybackId?,
        locale: String,
        kind: StreamKind,
    ): PlaybackResult {
        // Sample playback is always denied in public-catalog mode.
        if (publicCatalog) return PlaybackResult.Failed(ProviderIssue.DENIED)
        return resolve(identity, locale, kind, sample = true)
    }

    private suspend fun resolve(
        id: CatalogPlaybackId?,
        locale: String,
        kind: StreamKind,
        sample: Boolean,
    ): PlaybackResult = withContext(Dispatchers.IO) {
        try {
            // The 22-second limit covers waiting for the lock, the token fetch and the post.
            withTimeout(22_000) { mutex.withLock {
                val accountToken = token()
                // Identifies a sample request by identity, locale, format and purpose; only an
                // exact repeat of the last successful sample request can reuse its session.
                val sampleRequestKey = "${id?.key?.stableId}:${id?.season}:${id?.episode}:$locale:$kind:$sample"
                // Each call gets a new idempotency key, unlike renew.
                val headers = mapOf(
                    "Authorization" to "Bearer $accountToken",
                    "Idempotency-Key" to UUID.randomUUID().toString(),
                )
                val body = JsonObject().apply {
                    add("identity", identity(id)); addProperty("locale", locale)
                    addProperty("purpose", if (sample) "original-demo" else "catalog")
                    addProperty("format", kind.name.lowercase())
                }.toString()
                // Catalog requests, changed sample requests, and requests with no active session
                // always create a new session.
                val response = if (!sample || sampleRequestKey != activeKey || activeId == null) {
                    transport.post(sessionPath, body, headers)
                } else try {
                    transport.post("$sessionPath/${activeId!!}/refresh", "{}", headers)
                } catch (error: com.example.hitv.data.catalog.BackendHttpException) {
                    // A 410 means the sample session is gone, so a new one is created; other
                    // statuses reach the outer handler.
                    if (error.status != 410) throw error
                    transport.post(sessionPath, body, headers)
                }
                decode(response, id, sample).also {
                    // Each sample attempt replaces the grant, so a reply that does not decode as
                    // Ready clears it.
                    if (sample) activeSampleGrant = (it as? PlaybackResult.Ready)?.source
                    if (it is PlaybackResult.Ready && sample) {
                        activeId = it.source.onlineSessionId
                        activeKey = sampleRequestKey
                    }
                }
            } }
        } catch (error: CancellationException) {
            // Only the timeout becomes NETWORK; any other cancellation is rethrown so the caller's
            // cancellation still works.
            if (error !is TimeoutCancellationException) throw error
            PlaybackResult.Failed(ProviderIssue.NETWORK)
        } catch (error: com.example.hitv.data.catalog.BackendHttpException) {
            // 401, 403 and 410 invalidate the current sample grant.
            if (sample && error.status in setOf(401, 403, 410)) activeSampleGrant = null
            // Overwriting with "{}" makes the next token() find no expiresAt and authenticate
            // again; the sample session is forgotten too.
            if (error.status == 401) runCatching { credentials.write("{}") }
            if (error.status == 401) { activeId = null; activeKey = null }
            // Statuses that PlaybackFailure.http does not map become Unavailable.
            PlaybackFailure.http(error.status)?.let { PlaybackResult.Failed(it) }
                ?: PlaybackResult.Unavailable
        } catch (error: java.io.IOException) {
            PlaybackResult.Failed(ProviderIssue.NETWORK)
        } catch (error: Exception) { PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE) }
    }

    // Every failed check, including require and a missing field, ends as INVALID_RESPONSE through
    // the final catch.
    fun decode(raw: String, expected: CatalogPlaybackId?, sample: Boolean): PlaybackResult = try {
        val responseRoot = root(raw)
        val data = responseRoot.getAsJsonObject("data")
        val sessionId = data["sessionId"].asString.also {
            // The session id must be a lowercase UUID in 8-4-4-4-12 form.
            require(it.matches(Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")))
        }
        // The echoed identity must equal what was requested; for a sample with no identity the
        // server must echo null.
        require(data["identity"] == identity(expected) && data["availability"].asString == "ready")
        val authorization = data.getAsJsonObject("authorization")
        require(
            authorization.bool("nativePlayback") && authorization.bool("demoOnly") == sample &&
                authorization["scope"].asString == if (sample) "original-demo" else "catalog",
        )
        // An expired grant returns EXPIRED instead of INVALID_RESPONSE. With the clock at 1000:
        // 1000 returns EXPIRED, 1900 passes, and 1901 is rejected as lasting beyond 900 s.
        val expiresAt = authorization.integer("expiresAt").also {
            if (it <= clock()) return PlaybackResult.Failed(ProviderIssue.EXPIRED)
            require(it <= clock() + 900)
        }
        if (sample) {
            val source = data.getAsJsonObject("source")
            // Sample sources must have this fixed id and exactly this host list.
            require(source["id"].asString == "hitv-motion-study" &&
                source.getAsJsonArray("allowedHosts").map { it.asString } == listOf("sample.hitv.test"))
            val sampleId = expected ?: CatalogPlaybackId(MediaKey(MediaType.MOVIE, "1"))
            // data belongs to responseRoot, so the text given to the decoder carries the
            // placeholder movie identity when none was requested.
            if (expected == null) data.add("identity", identity(sampleId))
            val ready = decoder.decode(responseRoot.toString(), sampleId) as? PlaybackResult.Ready
                ?: return PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE)
            // Every variant and subtitle URI must use the sample host on port 8443, have no query,
            // and have a path tied to this session id.
            for (uri in ready.source.variants.map { it.uri } + ready.source.subtitles.map { it.uri }) {
                val parsed = java.net.URI(uri)
                require(parsed.host == "sample.hitv.test" && parsed.port == 8443 && parsed.rawQuery == null &&
                    parsed.rawPath.matches(Regex("/api/v2/playback/media/$sessionId/[1-9][0-9]{0,8}/[a-f0-9]{64}/(?:hls/|dash/)?[A-Za-z0-9_-]+\\.(?:mp4|m3u8|mpd|m4s|ts|vtt)")))
            }
            // Clearing catalogIdentity and setting originalDemo and onlineSessionId are what
            // isSampleCurrent checks later.
            PlaybackResult.Ready(ready.source.copy(catalogIdentity = null, originalDemo = true, onlineSessionId = sessionId))
        } else {
            // Catalog playback needs an identity and is decoded from the raw, unmodified text.
            require(expected != null)
            val ready = decoder.decode(raw, expected)
            // In public mode the authorization audience must be "public"; a missing audience
            // fails.
            if (publicCatalog) require(authorization["audience"]?.asString == "public")
            if (ready is PlaybackResult.Ready) ready.copy(source = ready.source.copy(
                catalogSessionId = sessionId,
                publicCatalog = publicCatalog,
            )) else ready
        }
    } catch (error: Throwable) { PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE) }

    // Only public-catalog, non-demo sources without an account epoch can be renewed.
    override fun isCurrent(source: PlaybackSource): Boolean =
        publicCatalog && source.publicCatalog && !source.originalDemo && source.accountEpoch == null

    // The source must still equal the latest sample grant, so a grant cleared by a 401, 403 or 410
    // is no longer current.
    override fun isSampleCurrent(source: PlaybackSource): Boolean =
        !publicCatalog && source.originalDemo && source.catalogIdentity == null &&
                source.onlineSessionId != null &&
                source.expiresAtSeconds > clock() && activeSampleGrant == source

    override suspend fun renew(identity: CatalogPlaybackId, current: PlaybackSource): PlaybackResult =
        withContext(Dispatchers.IO) { renewalMutex.withLock {
            // A source that belongs to another identity, or has no session to refresh, is denied
            // before any network call.
            if (!isCurrent(current) || current.catalogIdentity != identity || current.catalogSessionId == null)
                return@withLock PlaybackResult.Failed(ProviderIssue.DENIED)
            val currentKey = SourceKey(current)
            // A cached renewal is returned while it has more than 45 s left.
            completed[currentKey]?.takeIf { it.source.expiresAtSeconds > clock() + 45 }?.let { return@withLock it }
            val key = renewalKeys.getOrPut(currentKey) { UUID.randomUUID().toString() }
            while (renewalKeys.size > 8) renewalKeys.remove(renewalKeys.keys.first())
            // Lock order is renewalMutex and then mutex; resolve takes only mutex.
            try { withTimeout(22_000) { mutex.withLock { val accountToken = token()
                val headers = mapOf("Authorization" to "Bearer $accountToken", "Idempotency-Key" to key)
                decode(transport.post("$sessionPath/${current.catalogSessionId}/refresh", "{}", headers),
                    identity, false)
            } } } catch (error: CancellationException) {
                if (error !is TimeoutCancellationException) throw error
                PlaybackResult.Failed(ProviderIssue.NETWORK)
            } catch (error: com.example.hitv.data.catalog.BackendHttpException) {
                // After a 401 the token is wiped and a fresh session is resolved; a 410 also falls
                // back to a fresh resolve.
                if (error.status == 401) { runCatching { credentials.write("{}") }; resolve(identity) }
                else if (error.status == 410) resolve(identity)
                else PlaybackFailure.http(error.status)
                    ?.let { PlaybackResult.Failed(it) } ?: PlaybackResult.Unavailable
            } catch (error: java.io.IOException) {
                PlaybackResult.Failed(ProviderIssue.NETWORK)
            } catch (error: Exception) { PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE) }
                .also { if (it is PlaybackResult.Ready) {
                    // Caches Ready results under the old source, including those from the fallback
                    // resolve, and keeps at most 4.
                    completed[currentKey] = it
                    while (completed.size > 4) completed.remove(completed.keys.first())
                } }
        } }

    // Runs the factory on the IO dispatcher; the default factory returns null.
    override suspend fun mediaClient(): OkHttpClient? = withContext(Dispatchers.IO) { clientFactory() }

    // Matches by object identity, so a value-equal copy of a source misses both renewal caches.
    private class SourceKey(val source: PlaybackSource) {
        override fun equals(other: Any?) = other is SourceKey && source === other.source
        override fun hashCode() = System.identityHashCode(source)
    }
}
