/*
 * Checks how AccountRepository restores, rotates, ends and stores sessions, and which AccountIssue
 * each failure becomes. Each repository is built over three parts: a Store holding one serialized
 * session in memory, a Transport that names each request by method, last path segment and the
 * first character of its bearer, and a clock fixed at now. Every token is 64 repeats of one
 * letter, so a recorded "GET me c" shows which issued token a request carried. Tests assert on the
 * recorded calls, the repository's state and what is left in the store.
 */
package com.example.hitv.data.accounts

import com.example.hitv.data.catalog.BackendHttpException
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The session rules of AccountRepository over a scripted transport and an in-memory store. */
class AccountRulesTest {
    /**
     * The repository's clock; every expiry in the fixtures is an offset from this value.
     */
    private val now = 1_000_000L
    private val id = "0123abcd-0000-4000-8000-00000000cafe"
    private val user = """"user":{"id":"$id","email":"a@example.com","role":"viewer"}"""
    /**
     * token('c') is 64 copies of c; Transport reduces a bearer back to its first character, so
     * each letter marks one token.
     */
    private fun token(c: Char) = c.toString().repeat(64)
    /**
     * Token fields plus the user object; by default the refresh token lasts until now + 3600, well
     * past the access token.
     */
    private fun lease(access: Char, refresh: Char, expires: Long, refreshExpires: Long = now + 3600) =
        """"accessToken":"${token(access)}","refreshToken":"${token(refresh)}","expiresAt":$expires,"refreshExpiresAt":$refreshExpires,$user"""
    /**
     * The stored form adds environment "test", the same environment repository() passes to
     * AccountRepository.
     */
    private fun stored(access: Char, refresh: Char, expires: Long, refreshExpires: Long = now + 3600) =
        """{"environment":"test",${lease(access, refresh, expires, refreshExpires)}}"""
    /**
     * A login or refresh reply: a version-1 envelope whose access token expires at now + 600,
     * outside the refresh margin.
     */
    private fun issued(access: Char, refresh: Char) = """{"apiVersion":1,"data":{"tokenType":"Bearer",${lease(access, refresh, now + 600)}}}"""
    private val me = """{"apiVersion":1,"data":{$user}}"""

    /**
     * When broken, every write throws, clearing included; this produces the STORAGE case at login.
     */
    private class Store(var value: String? = null, var broken: Boolean = false) : AccountStorage {
        override fun read() = value
        override fun write(value: String?) { if (broken) throw IOException("disk full"); this.value = value }
    }

    /** Answers each call with the reply the test gives for "METHOD path bearer-initial"; records the calls. */
    private class Transport(val reply: (String) -> String) : AccountTransport {
        val calls = mutableListOf<String>()
        /**
         * The key is recorded before reply runs, so a call whose reply throws still shows in
         * calls; a POST to a path ending in refresh with no bearer is recorded as "POST refresh
         * -".
         */
        override suspend fun request(method: String, path: String, body: String, bearer: String?): String =
            "$method ${path.substringAfterLast('/')} ${bearer?.first() ?: '-'}".also { calls += it }.let(reply)
    }

    private fun repository(transport: Transport, store: Store) = AccountRepository(transport, store, "test") { now }

    @Test
    fun restoreDropsAnExpiredSessionAndRefreshesOneNearExpiry() = runBlocking<Unit> {
        // The access expiry (now - 100) and the refresh expiry (exactly now) have both passed, so
        // nothing can be rotated; the silent transport fails the test on any call.
        val expired = Store(stored('a', 'b', now - 100, refreshExpires = now))
        val silent = Transport { fail("no call for an expired session: $it"); "" }
        repository(silent, expired).also { it.restore() }.state.value.let {
            assertEquals(AccountIssue.EXPIRED, it.issue)
            assertNull(it.profile)
        }
        // Restore clears the stored session too, not only the in-memory state.
        assertNull(expired.value)

        // 20 s left is inside the 30 s margin: rotate first, then ask /me with the new token.
        val store = Store(stored('a', 'b', now + 20))
        // Every request other than the bearerless refresh and /me with the new token c gets a 500,
        // so a /me sent with the old token would fail the test.
        val transport = Transport { if (it == "POST refresh -") issued('c', 'd') else if (it == "GET me c") me else throw BackendHttpException(500) }
        val state = repository(transport, store).also { it.restore() }.state.value
        assertEquals(listOf("POST refresh -", "GET me c"), transport.calls)
        assertEquals("a@example.com", state.profile?.email)
        assertNull(state.issue)
        assertTrue(token('c') in store.value!! && token('d') in store.value!!)
    }

    @Test
    fun unauthorizedRefreshesOnceThenEndsTheSession() = runBlocking<Unit> {
        // /me refuses the old token; the rotated one is accepted.
        val store = Store(stored('a', 'b', now + 600))
        // rotations picks the pair each refresh issues: the first gives c and d, a second gives e
        // and f; the index moves only after both letters are read.
        var rotations = 0
        val transport = Transport {
            when (it) {
                "GET me a" -> throw BackendHttpException(401)
                "POST refresh -" -> issued("ce"[rotations], "df"[rotations++])
                "GET me c" -> me
                else -> throw BackendHttpException(500)
            }
        }
        val repository = repository(transport, store)
        repository.restore()
        // An expiry of now + 600 is outside the margin, so restore asks /me first and refreshes
        // only on its 401.
        assertEquals(listOf("GET me a", "POST refresh -", "GET me c"), transport.calls)
        assertEquals("a@example.com", repository.state.value.profile?.email)
        // authorized(): a second 401 right after a refresh ends the session.
        var attempts = 0
        try {
            // The block throws 401 on both runs: the first brings a refresh and one retry, the
            // second ends the session and is rethrown.
            repository.authorized { attempts++; throw BackendHttpException(401) }
            fail("the second 401 reaches the caller")
        } catch (error: BackendHttpException) {
            assertEquals(401, error.status)
        }
        assertEquals(2, attempts)
        assertEquals(AccountIssue.EXPIRED, repository.state.value.issue)
        assertNull(repository.state.value.profile)
        assertNull(store.value)

        // A refresh token the server refuses ends the session as expired, not as offline.
        val refused = Store(stored('a', 'b', now + 10))
        // With 10 left, restore refreshes first, and this transport answers 401 to that refresh.
        val rotation = repository(Transport { throw BackendHttpException(401) }, refused).also { it.restore() }
        assertEquals(AccountIssue.EXPIRED, rotation.state.value.issue)
        assertNull(refused.value)
    }

    @Test
    fun failuresBecomeTheirIssues() = runBlocking<Unit> {
        // Each case starts from an empty store and a transport that throws the given failure on
        // every call, and returns the issue left after login.
        suspend fun login(failure: Exception) = repository(Transport { throw failure }, Store())
            .also { it.login("a@example.com", "secret") }.state.value.issue
        assertEquals(AccountIssue.CREDENTIALS, login(BackendHttpException(401)))
        assertEquals(AccountIssue.CONFIGURATION, login(BackendHttpException(404)))
        assertEquals(AccountIssue.LIMITED, login(BackendHttpException(429)))
        assertEquals(AccountIssue.SERVICE, login(BackendHttpException(503)))
        // A plain IOException, carrying no HTTP status, maps to NETWORK.
        assertEquals(AccountIssue.NETWORK, login(IOException("offline")))
        // A taken e-mail (409) is refused like bad input: same issue, same message.
        val taken = repository(Transport { throw BackendHttpException(409) }, Store())
        taken.register("a@example.com", "fifteen chars long")
        assertEquals(AccountIssue.INVALID_INPUT, taken.state.value.issue)

        val quiet = Transport { throw BackendHttpException(400) }
        val repository = repository(quiet, Store())
        // The password "short" is refused before any request, giving the same INVALID_INPUT as the
        // 409 above.
        repository.register("a@example.com", "short")
        assertEquals(AccountIssue.INVALID_INPUT, repository.state.value.issue)
        // A code not shaped like a verification code is also refused locally.
        repository.verify("a@example.com", "NOT-A-CODE")
        assertEquals(AccountIssue.VERIFICATION, repository.state.value.issue)
        assertTrue("local checks make no call", quiet.calls.isEmpty())
        // The empty-calls check ran before this call, so it holds whether or not a well-formed
        // code reaches the transport; the issue is VERIFICATION either way.
        repository.verify("a@example.com", "0".repeat(32))
        assertEquals(AccountIssue.VERIFICATION, repository.state.value.issue)

        // A session that cannot be stored is not signed in.
        val full = repository(Transport { issued('a', 'b') }, Store(broken = true)).also { it.login("a@example.com", "secret") }
        // The transport issued tokens, yet the failed write leaves no profile.
        assertEquals(AccountIssue.STORAGE, full.state.value.issue)
        assertNull(full.state.value.profile)

        // Signing out offline still drops the local session.
        val store = Store(stored('a', 'b', now + 600))
        // The transport throws IOException, so logout cannot reach the server; the issue records
        // that.
        val offline = repository(Transport { throw IOException("offline") }, store).also { it.logout() }
        assertEquals(AccountIssue.SIGNED_OUT_OFFLINE, offline.state.value.issue)
        assertNull(offline.state.value.profile)
        assertNull(store.value)
    }
}
