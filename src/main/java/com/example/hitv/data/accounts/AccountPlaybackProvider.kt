/*
 * Creates and renews playback sessions for the signed-in account by posting JSON through the
 * transport and decoding replies with a session client whose storage reads nothing and keeps
 * nothing. resolve asks for a new session. renew first checks that the source belongs to the
 * current account epoch. Then, under the mutex, it reuses a recent ready result or a running
 * renewal for that same source object, or starts a new renewal on its own scope. Both paths run
 * through request, which authorizes, falls back when a refresh returns 410, maps errors and stamps
 * ready sources with the epoch that was authorized. The flights, completed and requestKeys maps
 * are only touched while holding the mutex.
 */
package com.example.hitv.data.accounts

import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.discovery.TextStorage
import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.data.playback.PlaybackFailure
import com.example.hitv.data.playback.PlaybackJsonTransport
import com.example.hitv.data.playback.PlaybackResult
import com.example.hitv.data.playback.PlaybackSource
import com.example.hitv.data.playback.ProviderIssue
import com.example.hitv.data.playback.RenewablePlaybackProvider
import com.example.hitv.data.playback.SessionPlaybackClient
import com.example.hitv.model.MediaType
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountPlaybackProvider(
    private val accounts: AccountRepository,
    private val transport: PlaybackJsonTransport
) : RenewablePlaybackProvider {
    /**
     * The storage returns null on read and drops writes, so the decoder carries no saved state
     * between calls.
     */
    private val decoder = SessionPlaybackClient(transport, object : TextStorage {
        override fun read() = null
        override fun write(value: String) {}
    })
    private val mutex = Mutex()
    /**
     * The SupervisorJob keeps one failed renewal from cancelling the other renewals that share
     * this scope.
     */
    private val renewals = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flights = mutableMapOf<RenewalKey, Deferred<PlaybackResult>>()
    /**
     * Holds at most four entries; remember evicts in insertion order, oldest first.
     */
    private val completed = LinkedHashMap<RenewalKey, PlaybackResult.Ready>()
    /**
     * Reusing a key gives a repeated renewal of the same source the same Idempotency-Key; at most
     * eight are kept.
     */
    private val requestKeys = LinkedHashMap<RenewalKey, String>()
    /**
     * Matches on source identity, not value, so a copied PlaybackSource with equal fields is a
     * different key.
     */
    private class RenewalKey(
        val epoch: Long,
        val source: PlaybackSource
    ) {
        override fun equals(other: Any?) =
            other is RenewalKey && epoch == other.epoch && source === other.source

        override fun hashCode() =
            31 * epoch.hashCode() + System.identityHashCode(source)
    }

    /**
     * A source is current only if it carries an epoch equal to the repository's and a profile is
     * signed in.
     */
    override fun isCurrent(source: PlaybackSource) =
        source.accountEpoch != null &&
            source.accountEpoch == accounts.sessionEpoch &&
            accounts.state.value.profile != null

    /**
     * With current null, request creates a new session under a random idempotency key.
     */
    override suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult = withContext(Dispatchers.IO) {
        request(identity, current = null)
    }
    override suspend fun renew(identity: CatalogPlaybackId, current: PlaybackSource): PlaybackResult {
        val origin = current.catalogSessionId
        // Renewal is refused for a missing session id, a different identity, a demo source or a
        // stale account.
        if (origin == null || current.catalogIdentity != identity || current.originalDemo || !isCurrent(current)) {
            return PlaybackResult.Failed(ProviderIssue.DENIED)
        }
        val key = RenewalKey(accounts.sessionEpoch, current)
        val flight = mutex.withLock {
            // A cached result is reused only if it expires more than 45 seconds from now: at 1000
            // s, expiry 1046 qualifies and 1045 does not. The return leaves renew directly and
            // releases the lock.
            completed[key]?.takeIf {
                isCurrent(it.source) &&
                    it.source.expiresAtSeconds > System.currentTimeMillis() / 1000L + 45L
            }?.let { return it }
            flights[key]?.takeIf { !it.isCompleted }?.let { return@withLock it }
            // With four renewals already running, a new one is reported as a network failure.
            if (flights.size >= 4) return PlaybackResult.Failed(ProviderIssue.NETWORK)
            val idempotency = requestKeys.getOrPut(key) { UUID.randomUUID().toString() }
            while (requestKeys.size > 8) requestKeys.remove(requestKeys.keys.first())
            // LAZY start lets the task be stored in flights and given its completion handler
            // before it can run.
            renewals.async(start = CoroutineStart.LAZY) { request(identity, current, idempotency) }
                .also { task ->
                    flights[key] = task
                    // This handler clears the flight and caches a ready result even if the
                    // awaiting caller was cancelled. It launches a coroutine because taking the
                    // mutex suspends.
                    task.invokeOnCompletion {
                        renewals.launch {
                            mutex.withLock {
                                // The identity check keeps a newer flight under the same key from
                                // being removed.
                                if (flights[key] !== task) return@withLock
                                flights.remove(key)
                                if (!task.isCancelled) {
                                    (runCatching { task.await() }.getOrNull() as? PlaybackResult.Ready)
                                        ?.let { remember(key, it) }
                                }
                            }
                        }
                    }
                    task.start()
                }
        }
        val result = flight.await()
        mutex.withLock {
            // Both this caller and the completion handler may record the result; remember just
            // overwrites the same key.
            if (flights[key] === flight) flights.remove(key)
            (result as? PlaybackResult.Ready)?.let { remember(key, it) }
        }
        // The account may have changed while waiting, so the result's epoch is checked again.
        return if (result is PlaybackResult.Ready && !isCurrent(result.source)) {
            PlaybackResult.Failed(ProviderIssue.DENIED)
        } else result
    }

    private fun remember(key: RenewalKey, result: PlaybackResult.Ready) {
        completed[key] = result
        while (completed.size > 4) completed.remove(completed.keys.first())
    }

    /**
     * Season and episode are sent as explicit JSON nulls when absent, not left out.
     */
    private fun body(identity: CatalogPlaybackId) = JsonObject().apply {
        add("identity", JsonObject().apply {
            addProperty("mediaType", if (identity.key.mediaType == MediaType.MOVIE) "movie" else "tv")
            addProperty("tmdbId", identity.key.contentId.toLong())
            identity.season?.let { addProperty("season", it) } ?: add("season", JsonNull.INSTANCE)
            identity.episode?.let { addProperty("episode", it) } ?: add("episode", JsonNull.INSTANCE)
        })
        addProperty("locale", "en-US")
        addProperty("purpose", "catalog")
        addProperty("format", "mp4")
    }.toString()

    private suspend fun request(
        identity: CatalogPlaybackId,
        current: PlaybackSource?,
        requestKey: String? = null
    ): PlaybackResult = try {
        // One 22-second limit covers authorization and every post; a timeout becomes a network
        // failure below.
        withTimeout(22_000) {
            val idempotency = requestKey ?: UUID.randomUUID().toString()
            var epoch: Long? = null
            // The epoch is captured inside the authorized block; if the block never runs it stays
            // null and the result is DENIED.
            val response = accounts.authorized(120) { session ->
                epoch = accounts.sessionEpoch
                val headers = mapOf(
                    "Authorization" to "Bearer $session",
                    "Idempotency-Key" to idempotency
                )
                if (current == null) {
                    transport.post("/api/v2/playback/sessions", body(identity), headers)
                } else {
                    try {
                        transport.post(
                            "/api/v2/playback/sessions/${current.catalogSessionId}/refresh",
                            "{}",
                            headers
                        )
                    } catch (refreshExpired: BackendHttpException) {
                        // On 410, a new session is created under a name-based UUID from the
                        // refresh key. Repeats of the same renewal therefore send the same
                        // replacement key. If that key is also gone, a random one is used.
                        if (refreshExpired.status != 410) throw refreshExpired
                        // The replacement session gets its own stable key derived from the refresh key.
                        val replacementKey = UUID.nameUUIDFromBytes(
                            "replacement:$idempotency".toByteArray()
                        ).toString()
                        try {
                            transport.post(
                                "/api/v2/playback/sessions",
                                body(identity),
                                headers + ("Idempotency-Key" to replacementKey)
                            )
                        } catch (replacementExpired: BackendHttpException) {
                            if (replacementExpired.status != 410) throw replacementExpired
                            transport.post(
                                "/api/v2/playback/sessions",
                                body(identity),
                                headers + ("Idempotency-Key" to UUID.randomUUID().toString())
                            )
                        }
                    }
                }
            }
            // Any result is denied if the account epoch moved or the profile signed out since
            // authorization.
            decoder.decode(response, identity, false).let {
                val stableEpoch = epoch
                when {
                    stableEpoch == null || stableEpoch != accounts.sessionEpoch ||
                        accounts.state.value.profile == null -> {
                        PlaybackResult.Failed(ProviderIssue.DENIED)
                    }
                    it is PlaybackResult.Ready ->
                        PlaybackResult.Ready(it.source.copy(accountEpoch = stableEpoch))
                    else -> it
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // Only timeouts become failures; other cancellations are rethrown so the caller's
        // cancellation still propagates.
        if (cancelled is TimeoutCancellationException) {
            PlaybackResult.Failed(ProviderIssue.NETWORK)
        } else throw cancelled
    } catch (failed: AccountFailure) {
        PlaybackResult.Failed(
            if (failed.issue in setOf(AccountIssue.NETWORK, AccountIssue.SERVICE, AccountIssue.LIMITED)) {
                ProviderIssue.NETWORK
            } else {
                ProviderIssue.DENIED
            }
        )
    } catch (failed: BackendHttpException) {
        (if (failed.status in 500..599) ProviderIssue.NETWORK else PlaybackFailure.http(failed.status))
            ?.let { PlaybackResult.Failed(it) }
            ?: PlaybackResult.Unavailable
    } catch (e: IOException) {
        PlaybackResult.Failed(ProviderIssue.NETWORK)
    } catch (e: Exception) {
        // Any other exception, including decoding errors, is reported as an invalid response.
        PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE)
    }
}
