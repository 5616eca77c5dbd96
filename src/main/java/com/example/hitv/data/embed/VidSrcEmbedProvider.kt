/*
 * Resolves a playable embed descriptor for a catalog title by posting its identity to the backend,
 * checking the JSON reply strictly, and tagging a successful result with the account session
 * epoch. resolve merges concurrent lookups for the same (epoch, identity) pair into one Deferred,
 * kept in a mutex-guarded map on an IO scope and capped at four entries. request wraps the
 * authorized POST in a 22-second timeout and maps account and HTTP failures to EmbedResult cases.
 * decode turns any shape mismatch into Failed. After each await, the result is checked against the
 * live session again.
 */
package com.example.hitv.data.embed

import com.example.hitv.data.accounts.AccountFailure
import com.example.hitv.data.accounts.AccountIssue
import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.data.playback.PlaybackJsonTransport
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

class VidSrcEmbedProvider(
    private val enabled: Boolean,
    private val accounts: AccountRepository,
    private val transport: PlaybackJsonTransport,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L },
) : EmbedProvider {
    // The SupervisorJob keeps one failed request from cancelling the scope or the other in-flight
    // requests.
    private val requests = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    // Keying by session epoch makes a lookup after a session change start a new request rather
    // than join one begun under the old session.
    private val flights = mutableMapOf<Pair<Long, CatalogPlaybackId>, Deferred<EmbedResult>>()

    // A descriptor without an epoch is never current, and neither is one whose session no longer
    // has a profile.
    override fun isCurrent(descriptor: EmbedDescriptor): Boolean =
        descriptor.accountEpoch != null && descriptor.accountEpoch == accounts.sessionEpoch && accounts.state.value.profile != null

    private suspend fun request(identity: CatalogPlaybackId): EmbedResult = try {
        withTimeout(22_000) {
            val body = JsonObject().apply { add("identity", VidSrcEmbedUrls.identityJson(identity)) }.toString()
            var epoch: Long? = null
            // The epoch is captured inside the block, so it belongs to the session whose token was
            // actually sent.
            val raw = accounts.authorized(120) { token ->
                epoch = accounts.sessionEpoch
                transport.post(
                    path = "/api/v2/playback/embeds/vidsrc",
                    body = body,
                    headers = mapOf("Authorization" to "Bearer $token"),
                )
            }
            decode(raw, identity).let { result ->
                // The epoch is the session generation that was current when the request
                // authorization was read. A session change or a missing profile by the
                // time the response is decoded discards even a valid Ready response.
                val currentEpoch = accounts.sessionEpoch
                if (epoch == null || epoch != currentEpoch || accounts.state.value.profile == null) {
                    EmbedResult.Denied
                } else if (result is EmbedResult.Ready) {
                    EmbedResult.Ready(result.descriptor.copy(accountEpoch = epoch))
                } else result
            }
        }
    } catch (_: TimeoutCancellationException) {
        EmbedResult.Failed
    } catch (error: CancellationException) {
        throw error
    } catch (failure: AccountFailure) {
        // Other account issues give Failed, so the user is not sent to sign in for problems a
        // sign-in would not solve.
        if (failure.issue in setOf(AccountIssue.EXPIRED, AccountIssue.CREDENTIALS, AccountIssue.SIGNED_OUT_OFFLINE)) {
            EmbedResult.SignInRequired
        } else EmbedResult.Failed
    } catch (error: BackendHttpException) {
        // For example, a 410 reply gives Expired, while a 500 falls through to Failed.
        when (error.status) {
            401 -> EmbedResult.SignInRequired
            403 -> EmbedResult.Denied
            404 -> EmbedResult.Unavailable
            410 -> EmbedResult.Expired
            else -> EmbedResult.Failed
        }
    } catch (_: Exception) {
        EmbedResult.Failed
    }

    override suspend fun resolve(identity: CatalogPlaybackId): EmbedResult {
        if (!enabled) return EmbedResult.Disabled
        if (!VidSrcEmbedUrls.validIdentity(identity)) return EmbedResult.Denied
        val key = accounts.sessionEpoch to identity
        val flight = mutex.withLock {
            // A finished task is never reused; a completed entry under the same key is replaced by
            // a new request.
            flights[key]?.takeIf { !it.isCompleted } ?: run {
                // This return leaves resolve from inside the lock, so with four distinct lookups
                // running, a fifth gets Failed without any network call.
                if (flights.size >= 4) return EmbedResult.Failed
                // The lazy start makes sure the map entry and completion handler exist before the
                // request can run.
                requests.async(start = CoroutineStart.LAZY) { request(identity) }.also { task ->
                    flights[key] = task
                    // Cleanup also happens when no caller is left awaiting, and the identity check
                    // keeps a newer task under the same key in the map.
                    task.invokeOnCompletion { requests.launch { mutex.withLock { if (flights[key] === task) flights.remove(key) } } }
                    task.start()
                }
            }
        }
        val result = flight.await()
        mutex.withLock { if (flights[key] === flight) flights.remove(key) }
        // The session may change while the caller waits, so a Ready result from an older epoch
        // becomes Denied.
        return if (result is EmbedResult.Ready && !isCurrent(result.descriptor)) EmbedResult.Denied else result
    }

    // Any failed require or Gson type or null access is caught by runCatching and becomes Failed.
    fun decode(raw: String, identity: CatalogPlaybackId): EmbedResult = runCatching {
        require(raw.toByteArray(Charsets.UTF_8).size <= 32_768 &&
            VidSrcEmbedUrls.validIdentity(identity))
        val root = JsonParser.parseString(raw).asJsonObject
        require(root.decodeInteger("apiVersion") == 1L)
        val data = root.getAsJsonObject("data")
        require(data.get("mode").asString == "embed" && data.get("provider").asString == "vidsrc-mov")
        val decodedIdentity = data.getAsJsonObject("identity")
        val expectedIdentity = VidSrcEmbedUrls.identityJson(identity)
        // The identity must have exactly the expected keys, with mediaType a JSON string equal to
        // the requested one.
        require(decodedIdentity.keySet() == expectedIdentity.keySet() &&
            decodedIdentity.get("mediaType").isJsonPrimitive &&
            decodedIdentity.get("mediaType").asJsonPrimitive.isString &&
            decodedIdentity.get("mediaType") == expectedIdentity.get("mediaType"))
        listOf("tmdbId", "season", "episode").forEach { field ->
            if (expectedIdentity.get(field).isJsonNull) require(decodedIdentity.get(field).isJsonNull) else require(decodedIdentity.decodeInteger(field) == expectedIdentity.get(field).asLong)
        }
        val authorization = data.getAsJsonObject("authorization")
        require(authorization.get("embedPlayback").let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean })
        val expiresAt = authorization.decodeInteger("expiresAt")
        // An expiry equal to the current time counts as expired.
        if (expiresAt <= clock()) EmbedResult.Expired else {
            // Expiry may be at most 300 seconds ahead: with clock 1000, an expiresAt of 1300
            // passes and 1301 gives Failed.
            require(expiresAt <= clock() + 300L)
            val embed = data.getAsJsonObject("embed")
            require(embed.get("url").asString == VidSrcEmbedUrls.forIdentity(identity))
            require(embed.getAsJsonArray("navigationOrigins").map { it.asString } == listOf("https://vidsrc.mov"))
            val resources = embed.getAsJsonArray("resourceOrigins").map {
                require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
                it.asString
            }
            // Resource origins must number 1 to 12, have no duplicates, include the vidsrc origin,
            // and already be in the normalized form returned by EmbedNavigationPolicy.origin.
            require(resources.size in 1..12 && resources.distinct().size == resources.size && "https://vidsrc.mov" in resources && resources.all { EmbedNavigationPolicy.origin(it) == it })
            EmbedResult.Ready(EmbedDescriptor(
                url = embed.get("url").asString,
                resourceOrigins = resources.toSet(),
                expiresAtSeconds = expiresAt,
                identity = identity,
            ))
        }
    }.getOrElse { EmbedResult.Failed }

    private fun JsonObject.decodeInteger(name: String): Long {
        val element = get(name)
        require(element.isJsonPrimitive && element.asJsonPrimitive.isNumber)
        val raw = element.asString
        // Only non-negative decimals without leading zeros pass, so "01", "-1", "1.0" and "1e3"
        // are rejected; values beyond the Long range throw in toLong.
        require(raw.matches(Regex("0|[1-9][0-9]*")))
        return raw.toLong()
    }
}
