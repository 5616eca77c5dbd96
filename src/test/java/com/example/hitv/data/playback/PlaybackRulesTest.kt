/*
 * Tests PlaybackRouter, VariantFailover, ServerFailover, GrantRenewalSchedule,
 * PlaybackAuthorization and WatchOfferGate directly, using hand-built PlaybackSource values. The
 * variant() and source() helpers build a valid baseline: https on cdn.example.com, catalog
 * identity movie, and an expiry of 2000 s against a clock fixed at 1000 s. Each case then changes
 * one field with copy(), so a single rule decides the outcome. FakeRegistry replaces the server
 * registry, and the router test changes its answer between calls. The failover and schedule
 * objects keep state between calls, so each reset() or schedule() call is placed so that the next
 * assertion starts from a known state.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.monetization.WatchOfferGate
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the native playback path: source validation, failover, grant renewal and media gating. */
class PlaybackRulesTest {
    /**
     * Two identities that differ only in id; other is used to provoke an identity mismatch against
     * sources built for movie.
     */
    private val movie = CatalogPlaybackId(MediaKey(MediaType.MOVIE, "1001"))
    private val other = CatalogPlaybackId(MediaKey(MediaType.MOVIE, "1002"))
    /**
     * The test clock in seconds; every expiry below is written relative to it.
     */
    private val now = 1_000L

    /**
     * By default each id gets its own uri on the allowed host, so variants share a uri only when
     * one is passed; expires null gives the variant no expiry of its own.
     */
    private fun variant(id: String, uri: String = "https://cdn.example.com/$id.mp4", expires: Long? = null) =
        VideoVariant(id, id, uri, expiresAtSeconds = expires)

    /**
     * The defaults make a valid catalog source: allowedHosts matches the default variant host,
     * identity is movie, and the expiry of 2000 s is 1000 s after now.
     */
    private fun source(
        vararg variants: VideoVariant,
        subtitles: List<PlaybackSubtitle> = emptyList(),
        hosts: Set<String> = setOf("cdn.example.com"),
        identity: CatalogPlaybackId? = movie,
        serverId: String = "primary",
        expires: Long = 2_000L,
    ) = PlaybackSource("s", "Title", "Credit", variants.toList(), subtitles, catalogIdentity = identity,
        allowedHosts = hosts, serverId = serverId, expiresAtSeconds = expires, catalogSessionId = "session")

    /** A registry that answers every call with [answer]. */
    private class FakeRegistry(var answer: PlaybackResult) : ServerPlaybackProvider {
        override suspend fun resolve(identity: CatalogPlaybackId) = answer
        override suspend fun resolveServer(identity: CatalogPlaybackId, server: String) = answer
        // Always true, so the router never refuses a result on this ground and only its own checks
        // decide.
        override fun isCurrent(source: PlaybackSource) = true
        override suspend fun renew(identity: CatalogPlaybackId, current: PlaybackSource) = answer
    }

    @Test
    fun validSourceRejectsUnsafeNativeSources() {
        // The baseline that passes, including an https subtitle on the allowed host; false is the
        // flag value used for catalog sources, while the demo tests pass true.
        val good = source(variant("720"), variant("360"),
            subtitles = listOf(PlaybackSubtitle("en", "English", "https://cdn.example.com/en.vtt")))
        assertTrue(PlaybackRouter.validSource(good, false))
        // Each entry breaks one rule of an otherwise valid source, and its key becomes the
        // assertion message. The IPv4 and asset cases clear allowedHosts, so the host list alone
        // cannot be what refuses them.
        val rejected = mapOf(
            "no variants" to source(),
            "duplicate variant ids" to source(variant("720"), variant("720", "https://cdn.example.com/other.mp4")),
            "http" to source(variant("720", "http://cdn.example.com/a.mp4")),
            "IPv4 host" to source(variant("720", "https://10.0.0.1/a.mp4"), hosts = emptySet()),
            "host outside allowedHosts" to source(variant("720", "https://evil.example.com/a.mp4")),
            "embed path" to source(variant("720", "https://cdn.example.com/embed/1001")),
            "fragment" to source(variant("720", "https://cdn.example.com/a.mp4#t=10")),
            "encoded line feed" to source(variant("720", "https://cdn.example.com/a%0A.mp4")),
            "encoded carriage return" to source(variant("720", "https://cdn.example.com/a%0d.mp4")),
            "bad subtitle uri" to good.copy(subtitles = listOf(PlaybackSubtitle("en", "English", "http://cdn.example.com/en.vtt"))),
            "asset uri outside the demo" to source(variant("720", "asset:///watch/demo-720.mp4"), hosts = emptySet()),
        )
        rejected.forEach { (case, candidate) -> assertFalse(case, PlaybackRouter.validSource(candidate, false)) }
    }

    @Test
    fun validSourceDemoRules() {
        // The built-in demo source passes with the flag true, both in its default stream kind and
        // as HLS.
        val demo = OriginalDemo.source()
        assertTrue(PlaybackRouter.validSource(demo, true))
        assertTrue(PlaybackRouter.validSource(OriginalDemo.source(StreamKind.HLS), true))
        // Keeps everything of the demo but its single variant uri, so only the uri decides each
        // case below.
        val asset = { uri: String -> demo.copy(variants = listOf(VideoVariant("720", "720p", uri))) }
        assertFalse("parent path", PlaybackRouter.validSource(asset("asset:///watch/../secret.mp4"), true))
        assertFalse("outside watch/", PlaybackRouter.validSource(asset("asset:///other/a.mp4"), true))
        // The same https uri is refused here and accepted below only once the copy adds
        // onlineSessionId, the sample host in allowedHosts and empty subtitles.
        assertFalse("https in the offline demo", PlaybackRouter.validSource(asset("https://sample.hitv.test/a.mp4"), true))
        // The online sample: https on its one host, only under the demo's id and without a catalog identity.
        val online = asset("https://sample.hitv.test/a.mp4")
            .copy(subtitles = emptyList(), onlineSessionId = "o1", allowedHosts = setOf("sample.hitv.test"))
        assertTrue(PlaybackRouter.validSource(online, true))
        assertFalse("online sample under another id", PlaybackRouter.validSource(online.copy(id = "other"), true))
        assertFalse("online sample with a catalog identity", PlaybackRouter.validSource(online.copy(catalogIdentity = movie), true))
    }

    @Test
    fun routerTurnsMismatchedReadyResultsIntoInvalidResponse() = runBlocking {
        val registry = FakeRegistry(PlaybackResult.Unavailable)
        // The fixed clock makes expiry checks exact: expiresAtSeconds must be above 1000 to count
        // as live.
        val router = PlaybackRouter(registry = registry, clock = { now })
        val invalid = PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE)
        // Expires one second after now, the closest expiry still accepted; the copy that expires
        // at now exactly is refused.
        val good = source(variant("720"), expires = now + 1)
        registry.answer = PlaybackResult.Ready(good)
        assertEquals(PlaybackResult.Ready(good), router.resolve(movie))
        // Four ways a Ready answer can be wrong: another title, expiry equal to now, the demo flag
        // on a catalog result, and no variants. Each must come back as Failed(INVALID_RESPONSE)
        // from both resolve and renew.
        for (bad in listOf(good.copy(catalogIdentity = other), good.copy(expiresAtSeconds = now),
                good.copy(originalDemo = true), good.copy(variants = emptyList()))) {
            registry.answer = PlaybackResult.Ready(bad)
            assertEquals(bad.toString(), invalid, router.resolve(movie))
            assertEquals(bad.toString(), invalid, router.renew(movie, good))
        }
        // resolveServer also compares the answer's serverId with the requested server: backup
        // matches, and the same answer asked for as mirror is invalid.
        registry.answer = PlaybackResult.Ready(good.copy(serverId = "backup"))
        assertEquals(PlaybackResult.Ready(good.copy(serverId = "backup")), router.resolveServer(movie, "backup"))
        assertEquals(invalid, router.resolveServer(movie, "mirror"))
        // Non-Ready answers pass through; a renewal of another title's source is refused before the registry.
        registry.answer = PlaybackResult.Failed(ProviderIssue.NETWORK)
        assertEquals(registry.answer, router.resolve(movie))
        assertEquals(PlaybackResult.Failed(ProviderIssue.DENIED), router.renew(other, good))
        // With only a clock given, the router's default registry answers Unavailable for the
        // movie.
        assertEquals(PlaybackResult.Unavailable, PlaybackRouter(clock = { now }).resolve(movie))
    }

    @Test
    fun variantFailoverMovesOnOnlyForRecoverableIssues() {
        val shared = "https://cdn.example.com/shared.mp4"
        // 1080 and 720 share one uri, 480 expires at now and so is already dead, and 360 has its
        // own uri.
        val playing = source(variant("1080", shared), variant("720", shared), variant("480", expires = now), variant("360"))
        val failover = VariantFailover()
        // Same-URI variants count as one try, and an expired variant is skipped.
        assertEquals("360", failover.next(playing, "1080", ProviderIssue.NETWORK, now)?.id)
        // Both live uris (shared and 360) are now marked tried, and 480 is expired, so nothing is
        // left.
        assertNull("every uri tried", failover.next(playing, "360", ProviderIssue.UNAVAILABLE, now))
        failover.reset()
        // reset() empties the tried set, so the walk from the last variant wraps round to the
        // first.
        assertEquals("1080", failover.next(playing, "360", ProviderIssue.UNAVAILABLE, now)?.id)
        // These issues never move to another variant, even from a fresh state.
        for (issue in listOf(ProviderIssue.DENIED, ProviderIssue.INVALID_RESPONSE)) {
            failover.reset()
            assertNull(issue.name, failover.next(playing, "1080", issue, now))
        }
        failover.reset()
        // A dead or no longer valid source ends failover, whatever the issue.
        assertNull("expired source", failover.next(playing.copy(expiresAtSeconds = now), "1080", ProviderIssue.NETWORK, now))
        assertNull("invalid source", failover.next(playing.copy(allowedHosts = setOf("other.example.com")), "1080", ProviderIssue.NETWORK, now))
        // EXPIRED moves on only from a variant that has its own expiry.
        assertNull(failover.next(playing, "1080", ProviderIssue.EXPIRED, now))
        // 720 carries its own expiry at now, so EXPIRED from it moves on to 360.
        val timed = source(variant("720", expires = now), variant("360"))
        assertEquals("360", failover.next(timed, "720", ProviderIssue.EXPIRED, now)?.id)
    }

    @Test
    fun serverFailoverWalksEligibleNativeServersOnce() {
        // Defaults make a server eligible: native mode, available and open to automatic failover.
        fun server(id: String, mode: ServerMode = ServerMode.NATIVE, status: ServerStatus = ServerStatus.AVAILABLE, auto: Boolean = true) =
            WatchServer(id, id, mode, status, automaticFailover = auto)
        // Only primary, backup and mirror are eligible; embedded is EMBED mode, down is
        // UNAVAILABLE and manual has automatic failover off.
        val servers = listOf(server("primary"), server("embedded", mode = ServerMode.EMBED), server("down", status = ServerStatus.UNAVAILABLE),
            server("manual", auto = false), server("backup"), server("mirror"))
        val failover = ServerFailover()
        // reset() takes the currently selected server, which then counts as already tried.
        failover.reset("primary")
        // Walking from primary passes over embedded, down and manual in list order and reaches
        // backup.
        assertEquals("backup", failover.next("primary", servers, ProviderIssue.NETWORK)?.id)
        assertEquals("mirror", failover.next("backup", servers, ProviderIssue.UNAVAILABLE)?.id)
        // The selected server and every server tried are never returned to.
        assertNull(failover.next("mirror", servers, ProviderIssue.NETWORK))
        failover.reset("mirror")
        // mirror is last in the list, so after a reset the walk wraps to primary.
        assertEquals("primary", failover.next("mirror", servers, ProviderIssue.NETWORK)?.id)
        // Unlike variant failover, EXPIRED also stops server failover.
        for (issue in listOf(ProviderIssue.DENIED, ProviderIssue.EXPIRED, ProviderIssue.INVALID_RESPONSE)) {
            failover.reset("primary")
            assertNull(issue.name, failover.next("primary", servers, issue))
        }
        failover.reset("manual")
        assertNull("current server without automatic failover", failover.next("manual", servers, ProviderIssue.NETWORK))
        assertNull("current server not listed", failover.next("gone", servers, ProviderIssue.NETWORK))
    }

    @Test
    fun renewalScheduleTimesRenewalsAndForce() {
        val schedule = GrantRenewalSchedule()
        val grant = source(variant("720"), expires = now + 100)
        // Trace: expiry now + 100 minus a 45 s lead gives now + 55.
        schedule.schedule(grant, grant.variants[0], now)
        assertEquals("45 s before expiry", now + 55, schedule.nextAt)
        schedule.schedule(grant.copy(expiresAtSeconds = now + 1_000), grant.variants[0], now)
        // now + 1000 − 45 would be now + 955; the cap keeps it at now + 120.
        assertEquals("at most 120 s ahead", now + 120, schedule.nextAt)
        schedule.schedule(grant.copy(expiresAtSeconds = now + 1_000), variant("720", expires = now + 90), now)
        // The earlier of the source and variant expiries is used: now + 90 − 45 = now + 45.
        assertEquals("the variant's expiry counts", now + 45, schedule.nextAt)
        schedule.schedule(grant.copy(expiresAtSeconds = now + 10), null, now)
        // now + 10 − 45 = now − 35 lies in the past, so it is raised to now + 1.
        assertEquals("not before now + 1", now + 1, schedule.nextAt)
        schedule.schedule(grant.copy(expiresAtSeconds = now + 10), null, now, afterSuccess = true)
        // afterSuccess raises the floor from now + 1 to now + 30.
        assertEquals("not before now + 30 after a renewal", now + 30, schedule.nextAt)
        // Before nextAt a plain start is refused, while force starts at once.
        assertFalse(schedule.start(now + 29))
        assertTrue(schedule.start(now + 29, force = true))
        // The forced start above has not been completed or failed, so even another forced start is
        // refused.
        assertFalse("one renewal in flight", schedule.start(now + 30, force = true))
    }

    @Test
    fun renewalScheduleBacksOffOnNetworkAndStopsOnOtherIssues() {
        val schedule = GrantRenewalSchedule()
        val grant = source(variant("720"), expires = now + 1_000)
        // Expiry now + 1000 is capped, so the first renewal is due at now + 120 and t starts
        // there.
        schedule.schedule(grant, null, now)
        var t = now + 120
        // Each network failure doubles the wait: t goes 1120 → 1121 → 1123 → 1127 → 1135, and a
        // start one second early is refused each time.
        for (delay in listOf(1L, 2L, 4L, 8L)) {
            assertTrue(schedule.start(t))
            schedule.failed(ProviderIssue.NETWORK, t)
            assertEquals(t + delay, schedule.nextAt)
            assertFalse(schedule.start(t + delay - 1))
            t += delay
        }
        assertTrue(schedule.start(t))
        schedule.failed(ProviderIssue.NETWORK, t)
        // The fifth consecutive network failure stops the schedule, and force cannot restart it.
        assertFalse("stopped after the fifth failure", schedule.start(t + 1_000, force = true))
        // schedule() restarts a stopped schedule, as the assertion after it shows; any other issue
        // stops it after one failure, and networkRecovered does not revive it.
        for (issue in listOf(ProviderIssue.DENIED, ProviderIssue.EXPIRED, ProviderIssue.UNAVAILABLE, ProviderIssue.INVALID_RESPONSE)) {
            schedule.schedule(grant, null, now)
            assertTrue(schedule.start(now + 120))
            schedule.failed(issue, now + 120)
            schedule.networkRecovered(now + 121)
            assertFalse(issue.name, schedule.start(now + 500, force = true))
        }
        // mediaRepair is allowed once and then again only 30 s later: refused at now + 29, allowed
        // at now + 30.
        assertTrue("first repair", schedule.mediaRepair(now))
        assertFalse(schedule.mediaRepair(now + 29))
        assertTrue(schedule.mediaRepair(now + 30))
    }

    @Test
    fun authorizationGatesMediaReads() {
        // Read by the lambda on every permits() call, so changing it changes later checks.
        var accountValid = true
        // This uri is neither variant's own uri yet is permitted, so an exact variant uri is not
        // required; the host must be in the source.
        val uri = "https://cdn.example.com/media.mp4"
        val grant = source(variant("720", expires = now + 10), variant("360"), expires = now + 100)
        // The first variant, 720, starts as active, which is why its expiry at now + 10 matters
        // below.
        val authorization = PlaybackAuthorization(grant) { accountValid }
        assertTrue(authorization.permits(uri, now))
        assertFalse("host outside the source", authorization.permits("https://evil.example.com/media.mp4", now))
        // As with the source expiry, an expiry equal to now already refuses.
        assertFalse("active variant expired", authorization.permits(uri, now + 10))
        // update() switches the active variant, so the expired 720 no longer matters.
        authorization.update(grant, "360")
        assertTrue(authorization.permits(uri, now + 99))
        assertFalse("source expiry == now", authorization.permits(uri, now + 100))
        accountValid = false
        assertFalse("account not valid", authorization.permits(uri, now))
        accountValid = true
        authorization.revoke()
        assertFalse("revoked", authorization.permits(uri, now))
        // Revocation lasts until the next update(); the new source expiry now + 200 lets now + 150
        // through.
        authorization.update(grant.copy(expiresAtSeconds = now + 200), "360")
        assertTrue("update re-enables", authorization.permits(uri, now + 150))
        // An active id that is not in the source refuses every read.
        authorization.update(grant, "gone")
        assertFalse("unknown active variant", authorization.permits(uri, now))
    }

    @Test
    fun watchEntitlementGoesOnlyToTheBaseServer() {
        // The reflection below puts a token pair into the private capability field, expiring 60 s
        // after the wall clock, so it is live for both calls.
        val gate = WatchOfferGate("https://api.backend.example", File("unused"))
        // The grant that a completed locker hands the gate, set here without a server.
        WatchOfferGate::class.java.getDeclaredField("capability").apply { isAccessible = true }
            .set(gate, "token" to System.currentTimeMillis() / 1000 + 60)
        // The gate is added before the recording interceptor, so the request seen here already
        // carries any header the gate added.
        var sent: Request? = null
        // Answers 200 with an empty body, so no request leaves the process.
        val client = OkHttpClient.Builder().addInterceptor(gate).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }.build()
        // Posts an empty body and returns the entitlement header as sent, or null; use closes each
        // response.
        fun entitlement(url: String) = client.newCall(Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build())
            .execute().use { sent?.header("X-HITV-Watch-Entitlement") }
        // The base names no port, so its requests go to 443.
        assertEquals("token", entitlement("https://api.backend.example/api/v2/playback/catalog/sessions"))
        // Same host and path on port 8444 gets no header, so the port is part of the match.
        assertNull("another port", entitlement("https://api.backend.example:8444/api/v2/playback/catalog/sessions"))
    }
}
