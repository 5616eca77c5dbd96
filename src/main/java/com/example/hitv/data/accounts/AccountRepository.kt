/*
 * Keeps one signed-in session in memory and in AccountStorage, and runs every account command one
 * at a time behind a single mutex on the IO dispatcher. Public commands go through operation,
 * which restores the stored session once, runs the action and turns any failure into an
 * AccountIssue on the state flow. Server replies pass through data, decode and profile, whose
 * require checks reject any unexpected shape, so a malformed payload shows up as SERVICE. Other
 * code can call authorized to run requests with a token under the same lock. sessionEpoch lets
 * holders of session data notice a replacement or sign-out.
 */
package com.example.hitv.data.accounts

import com.example.hitv.data.catalog.BackendHttpException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the persisted user session and runs all account-mutating commands.
 * Failures are reported as [AccountIssue] values rather than server messages.
 */
class AccountRepository(
    private val transport: AccountTransport,
    private val storage: AccountStorage,
    private val environment: String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L }
) {
    // In-memory session; encode writes these fields, and decode reads them back from storage or
    // from a server reply.
    private class Lease(
        val access: String,
        val refresh: String,
        val expires: Long,
        val refreshExpires: Long,
        val profile: AccountProfile
    )

    // Guards lease and restored; the functions ending in Locked are called only while it is held.
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(AccountState())
    val state = mutable.asStateFlow()
    // Incremented by clear, by login before it signs in, and by logout before it takes the lock.
    private val accountEpoch = AtomicLong()
    /**
     * Counter that changes whenever the signed-in session is replaced or cleared,
     * and before a logout attempt starts.
     */
    val sessionEpoch: Long get() = accountEpoch.get()
    // Null means signed out.
    private var lease: Lease? = null
    // Set before storage is read, so a failed restore is not retried by later calls on this
    // instance.
    private var restored = false

    // A missing key yields a null value, and the check then throws, which also fails the parse.
    private fun text(json: JsonObject, key: String): String {
        val value = json.get(key)
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString)
        return value.asString
    }

    private fun number(json: JsonObject, key: String): Long {
        val value = json.get(key)
        // Accepts only positive integers written without sign, fraction or leading zero:
        // 1700000000 passes, while 0, -5, 1.5 and 01 are rejected.
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber && Regex("[1-9][0-9]*").matches(value.asString))
        return value.asLong
    }

    private fun profile(json: JsonObject): AccountProfile {
        val id = text(json, "id")
        val email = text(json, "email")
        val role = text(json, "role")
        // The id must be lowercase hex in 8-4-4-4-12 groups, and the role must be viewer or
        // operator.
        require(id.matches(Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) && email.length <= 254 &&
            '@' in email && email.none { it < ' ' || it == '\u007f' } && role in setOf("viewer", "operator"))
        return AccountProfile(id, email, role)
    }

    internal fun data(raw: String): JsonObject {
        // The size limit is measured in UTF-8 bytes before parsing, and the envelope's apiVersion
        // must be exactly 1.
        require(raw.toByteArray(Charsets.UTF_8).size <= 32_768)
        val root = JsonParser.parseString(raw).asJsonObject
        require(number(root, "apiVersion") == 1L)
        return root.getAsJsonObject("data")
    }

    private fun decode(json: JsonObject, stored: Boolean = false): Lease {
        // Stored sessions have no tokenType because encode does not write one.
        if (!stored) require(text(json, "tokenType") == "Bearer")
        val access = text(json, "accessToken")
        val refresh = text(json, "refreshToken")
        val expires = number(json, "expiresAt")
        val refreshExpires = number(json, "refreshExpiresAt")
        val tokenPattern = Regex("[a-f0-9]{64}")
        // The upper bounds also apply to stored sessions: with clock() at 1000, an expiresAt of
        // 1720 passes and 1721 fails.
        require(
            access.matches(tokenPattern) && refresh.matches(tokenPattern) && access != refresh &&
                expires <= clock() + 720L && refreshExpires <= clock() + 604_920L && expires <= refreshExpires
        )
        // A stored session may already be expired; a freshly issued one must not be.
        if (!stored) require(expires > clock() && refreshExpires > clock())
        return Lease(access, refresh, expires, refreshExpires, profile(json.getAsJsonObject("user")))
    }

    // The environment tag is what restoreLocked compares before it trusts a stored session.
    private fun encode(value: Lease): String {
        val root = JsonObject()
        root.addProperty("environment", environment)
        root.addProperty("accessToken", value.access)
        root.addProperty("refreshToken", value.refresh)
        root.addProperty("expiresAt", value.expires)
        root.addProperty("refreshExpiresAt", value.refreshExpires)
        root.add("user", JsonObject().apply {
            addProperty("id", value.profile.id)
            addProperty("email", value.profile.email)
            addProperty("role", value.profile.role)
        })
        return root.toString()
    }

    // The lease is dropped before the storage write, so a failed wipe still leaves the process
    // signed out; callers update the published profile themselves.
    private fun clear() {
        accountEpoch.incrementAndGet()
        lease = null
        try { storage.write(null) } catch (_: Exception) { throw AccountFailure(AccountIssue.STORAGE) }
    }
    // Storage is written before lease is set, so memory never holds a session that storage lacks;
    // on failure the previous lease is dropped too.
    private fun accept(value: Lease) {
        try { storage.write(encode(value)) } catch (_: Exception) {
            // Never leave the process authenticated when the session could not be persisted.
            lease = null
            throw AccountFailure(AccountIssue.STORAGE)
        }
        lease = value
        mutable.update { it.copy(profile = value.profile, verificationEmail = null, verified = false, issue = null) }
    }

    // A stored session whose access token has expired is kept, and tokenLocked refreshes it on
    // first use.
    private suspend fun restoreLocked() {
        if (restored) return
        restored = true
        try {
            val raw = storage.read()
            if (raw != null) {
                val root = JsonParser.parseString(raw).asJsonObject
                // A session stored for another environment is discarded silently.
                if (text(root, "environment") != environment) {
                    clear()
                    return
                }
                val stored = decode(root, stored = true)
                lease = stored
                // Only an expired refresh token ends the session here, and the EXPIRED issue is
                // then published.
                if (stored.refreshExpires <= clock()) {
                    clear()
                    mutable.update { it.copy(issue = AccountIssue.EXPIRED) }
                }
            }
        } catch (failure: AccountFailure) {
            // Storage failures raised by clear keep their own issue; any other parse or read error
            // wipes storage and reports STORAGE.
            throw failure
        } catch (_: Exception) {
            clear()
            throw AccountFailure(AccountIssue.STORAGE)
        }
        // Skipped on the environment-mismatch return, which leaves the profile already in the
        // state.
        mutable.update { it.copy(profile = lease?.profile) }
    }

    // Order matters because BackendHttpException is an IOException; for example a 409 maps to
    // INVALID_INPUT and a 503 to SERVICE.
    private fun issue(error: Exception) = when (error) {
        is AccountFailure -> error.issue
        is BackendHttpException -> when (error.status) {
            400, 409 -> AccountIssue.INVALID_INPUT
            401 -> AccountIssue.CREDENTIALS
            404, 426 -> AccountIssue.CONFIGURATION
            429 -> AccountIssue.LIMITED
            else -> AccountIssue.SERVICE
        }
        is IOException -> AccountIssue.NETWORK
        else -> AccountIssue.SERVICE
    }

    // Failures are recorded in state and not rethrown, except cancellation; the profile is
    // republished from lease so a cleared session shows as signed out, and loaded becomes true
    // after the first call.
    private suspend fun operation(action: suspend () -> Unit) = withContext(Dispatchers.IO) {
        mutex.withLock {
            mutable.update { it.copy(busy = true, issue = null) }
            try {
                restoreLocked()
                action()
            } catch (error: CancellationException) {
                // Cancellation propagates without being mapped to an issue.
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(profile = lease?.profile, issue = issue(error)) }
            } finally {
                mutable.update { it.copy(busy = false, loaded = true) }
            }
        }
    }

    // Checks the session with the server, and the returned user id must match the stored one. A
    // 401 gets one refresh and one retry, and a second 401 signs out with EXPIRED.
    suspend fun restore() = operation {
        if (lease == null) return@operation
        val token = tokenLocked()
        try {
            val profile = profile(data(transport.request("GET", "/api/v2/auth/me", bearer = token)).getAsJsonObject("user"))
            require(profile.id == lease!!.profile.id)
            mutable.update { it.copy(profile = profile) }
        } catch (error: BackendHttpException) {
            if (error.status != 401) throw error
            refreshLocked()
            try {
                val profile = profile(data(transport.request("GET", "/api/v2/auth/me", bearer = lease!!.access)).getAsJsonObject("user"))
                require(profile.id == lease!!.profile.id)
                mutable.update { it.copy(profile = profile) }
            } catch (retry: BackendHttpException) {
                if (retry.status != 401) throw retry
                clear()
                mutable.update { it.copy(profile = null) }
                throw AccountFailure(AccountIssue.EXPIRED)
            }
        }
    }

    internal fun email(value: String): String {
        val normalized = value.trim().lowercase(Locale.ROOT)
        if (normalized.length !in 3..254 || !normalized.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))) {
            throw AccountFailure(AccountIssue.INVALID_INPUT)
        }
        return normalized
    }

    suspend fun login(email: String, password: String) = operation {
        val normalized = email(email)
        // Login checks only that the password is non-empty and at most 512 bytes, which is looser
        // than register.
        if (password.isEmpty() || password.toByteArray(Charsets.UTF_8).size > 512) {
            throw AccountFailure(AccountIssue.INVALID_INPUT)
        }
        val request = JsonObject().apply {
            addProperty("email", normalized)
            addProperty("password", password)
        }
        // Invalidate the current session epoch before signing in.
        accountEpoch.incrementAndGet()
        // No bearer token is sent, and accept persists the new session before publishing it.
        accept(decode(data(transport.request("POST", "/api/v2/auth/login", request.toString(), null))))
    }

    suspend fun register(email: String, password: String) = operation {
        val normalized = email(email)
        // The limit counts code points, not chars: fifteen emoji pass at 15 code points and 60
        // bytes.
        if (password.codePointCount(0, password.length) !in 15..128 ||
            password.any { it < ' ' || it == '\u007f' } ||
            password.toByteArray(Charsets.UTF_8).size > 512) {
            throw AccountFailure(AccountIssue.INVALID_INPUT)
        }
        val request = JsonObject().apply {
            addProperty("email", normalized)
            addProperty("password", password)
        }
        val data = data(transport.request("POST", "/api/v2/auth/register", request.toString(), null))
        val required = data.get("verificationRequired")
        // A reply that does not state verificationRequired as true fails the command; no session
        // is created here, and only the email awaiting verification is recorded.
        require(required.isJsonPrimitive && required.asJsonPrimitive.isBoolean && required.asBoolean)
        mutable.update { it.copy(verificationEmail = normalized, verified = false) }
    }

    suspend fun verify(email: String, code: String) = operation {
        // The code is trimmed but not lowercased, so uppercase hex fails here before any request
        // is made.
        if (!code.trim().matches(Regex("[a-f0-9]{32}"))) throw AccountFailure(AccountIssue.VERIFICATION)
        try {
            val request = JsonObject().apply {
                addProperty("email", email(email))
                addProperty("code", code.trim())
            }
            val data = data(transport.request("POST", "/api/v2/auth/verify", request.toString(), null))
            require(data.get("verified").asBoolean)
            mutable.update { it.copy(verificationEmail = null, verified = true) }
        } catch (error: BackendHttpException) {
            // A 400 from this endpoint reports VERIFICATION instead of INVALID_INPUT.
            if (error.status == 400) throw AccountFailure(AccountIssue.VERIFICATION)
            throw error
        }
    }

    // Fails fast with EXPIRED if the refresh token has lapsed. A successful rotation must keep the
    // same user and return a different refresh token.
    private suspend fun refreshLocked() {
        val current = lease ?: throw AccountFailure(AccountIssue.EXPIRED)
        if (current.refreshExpires <= clock()) {
            clear()
            mutable.update { it.copy(profile = null) }
            throw AccountFailure(AccountIssue.EXPIRED)
        }
        try {
            val request = JsonObject().apply { addProperty("refreshToken", current.refresh) }
            val refreshed = decode(data(transport.request("POST", "/api/v2/auth/refresh", request.toString(), null)))
            require(refreshed.profile.id == current.profile.id && refreshed.refresh != current.refresh)
            accept(refreshed)
        } catch (error: CancellationException) {
            // A cancelled refresh still clears the session before the cancellation propagates.
            withContext(NonCancellable) { clear(); mutable.update { it.copy(profile = null) } }
            throw error
        } catch (error: Exception) {
            clear()
            mutable.update { it.copy(profile = null) }
            throw AccountFailure(
                // I/O failures report a network issue; any other failed rotation, a server's
                // refusal (BackendHttpException, itself an IOException) included, reports expiry.
                if (error is IOException && error !is BackendHttpException) AccountIssue.NETWORK else AccountIssue.EXPIRED
            )
        }
    }

    // Refreshes when the access token ends within the window: with clock() at 1000, expiresAt 1025
    // and a 30 s window, 1025 <= 1030 triggers a refresh.
    private suspend fun tokenLocked(minValiditySeconds: Long = 30L): String {
        require(minValiditySeconds in 30L..120L)
        val current = lease ?: throw AccountFailure(AccountIssue.EXPIRED)
        if (current.expires <= clock() + minValiditySeconds) refreshLocked()
        return lease!!.access
    }

    /**
     * Runs [action] with an access token while holding the account mutex. On a 401
     * the session is refreshed and the action is retried once.
     */
    suspend fun <T> authorized(minValiditySeconds: Long = 30L, action: suspend (String) -> T): T =
        withContext(Dispatchers.IO) {
            // Unlike operation, this leaves busy alone, and failures, restore errors included,
            // propagate to the caller unmapped.
            mutex.withLock {
                restoreLocked()
                try {
                    action(tokenLocked(minValiditySeconds))
                } catch (error: BackendHttpException) {
                    if (error.status != 401) throw error
                    // A server-revoked but still clock-valid access token is refreshed once.
                    // The caller supplies the fresh token to at most one replacement invocation.
                    refreshLocked()
                    try {
                        // A second failure other than 401 is rethrown with the refreshed session
                        // kept.
                        action(lease!!.access)
                    } catch (second: BackendHttpException) {
                        if (second.status == 401) {
                            clear()
                            mutable.update { it.copy(profile = null, issue = AccountIssue.EXPIRED) }
                        }
                        throw second
                    }
                }
            }
        }

    suspend fun logout() {
        // Bump the epoch before waiting for the mutex so owners can drop session data early.
        accountEpoch.incrementAndGet()
        // With no lease the sign-out counts as authoritative. tokenLocked may refresh before the
        // logout request, and any non-cancellation failure only marks the sign-out as offline.
        operation {
            var authoritative = false
            try {
                if (lease != null) {
                    val token = tokenLocked()
                    transport.request("POST", "/api/v2/auth/logout", bearer = token)
                }
                authoritative = true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Local revocation must win even when the network is unavailable.
            } finally {
                // Runs on every path, so local state is wiped even on failure; a storage error
                // here is mapped by operation.
                clear()
                mutable.update { it.copy(profile = null, verificationEmail = null, verified = false) }
            }
            if (!authoritative) mutable.update { it.copy(issue = AccountIssue.SIGNED_OUT_OFFLINE) }
        }
    }

    // Runs outside the mutex and touches only the published state, never the lease.
    fun dismiss() = mutable.update { it.copy(verificationEmail = null, verified = false, issue = null) }
}
