/*
 * Runs the Watch flows through MainActivity against the StandIn backend. Each launch writes one
 * saved history entry for movie 1002 to the playback progress file before the app starts. setUp
 * clears the process-wide history singleton and pauses the choreographer, and every test reaches
 * the watch screen through openWatch from the continue-watching history page. signIn registers a
 * new account on each call and reads its verification code from captured standard output.
 * preparedVariant is the shared check that the player holds the active variant of a session
 * resolved for that movie; the tests cover resume and mark-watched, denial while signed out, the
 * demo sample, and the embed server handoff.
 */
package com.example.hitv.ui.watch

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.Launched
import com.example.hitv.MainActivity
import com.example.hitv.R
import com.example.hitv.Screen
import com.example.hitv.StandIn
import com.example.hitv.data.playback.AndroidPlaybackHistory
import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.data.playback.PlaybackHistoryCodec
import com.example.hitv.data.playback.PlaybackLibrary
import com.example.hitv.data.playback.WatchHistoryEntry
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.LocalizedText
import com.example.hitv.ui.accounts.AccountViewModel
import com.example.hitv.ui.embed.EmbedLaunches
import com.example.hitv.ui.embed.EmbedPlayerActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The Watch jobs of MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WatchJobsTest {
    /**
     * Id "1002" matches the history entry's title id, so session checks can compare against this
     * key.
     */
    private val movie = MediaKey(MediaType.MOVIE, "1002")
    private val entry = WatchHistoryEntry(
        title = CatalogTitle(1002, MediaType.MOVIE, LocalizedText("Copper Sky", "en-US"), "Copper Sky", "en"),
        positionMs = 65_000, durationMs = 600_000, updatedAt = 1,
    )
    @get:Rule val launched = Launched()

    @Before
    fun setUp() {
        // The history repository is a process-wide singleton fixed to the first filesDir it saw.
        AndroidPlaybackHistory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Frames then wait for Screen's clock steps: an unpaused choreographer advances the clock on
        // every frame, so a running progress animation (the embed page's, or one left by an earlier
        // test) keeps the looper busy and runs the clock past timeouts such as the page's 25 s.
        ShadowChoreographer.setPaused(true)
    }

    /** Starts MainActivity with one saved history entry, for movie 1002. */
    private fun launch(): Pair<MainActivity, Screen> {
        // The file is written before the activity starts, so the history's first load already
        // holds the entry.
        File(RuntimeEnvironment.getApplication().filesDir, "playback/progress-v1.json").apply {
            parentFile!!.mkdirs()
            writeText(PlaybackHistoryCodec().encode(PlaybackLibrary(listOf(entry))))
        }
        StandIn.start()
        val activity = launched.start(MainActivity::class.java)
        val screen = Screen(activity)
        screen.waitFor("Home", 60) { "discover_home" in screen.tags() }
        return activity to screen
    }

    private fun signIn(activity: MainActivity) {
        val accounts = ViewModelProvider(activity)[AccountViewModel::class.java].repository
        // A random address gives each call a distinct account to register.
        val email = "watch-${UUID.randomUUID()}@example.com"
        val password = "stand-in watch password"
        val out = System.out
        val captured = ByteArrayOutputStream()
        // Standard output is redirected only around registration and restored in finally, even if
        // register throws.
        System.setOut(PrintStream(captured, true))
        try { runBlocking { accounts.register(email, password) } } finally { System.setOut(out) }
        // Takes the 32 hex characters printed after the address; the !! fails the test if no such
        // line was printed.
        val code = Regex("verification code for $email: ([a-f0-9]{32})").find(captured.toString())!!.groupValues[1]
        runBlocking { accounts.verify(email, code); accounts.login(email, password) }
        // Fails with the account issue's text as the message when login left no profile.
        assertNotNull(accounts.state.value.issue?.toString(), accounts.state.value.profile)
    }

    private fun watchModel(activity: MainActivity) = ViewModelProvider(activity)[WatchViewModel::class.java]

    /**
     * Resumes the saved entry from the continue-watching row's history page. With the backend
     * configured, Details offers the provider unlock instead of its watch button.
     */
    private fun openWatch(screen: Screen) {
        // The continue row for the entry must appear before its history button is used.
        screen.waitForTag("continue_${entry.id}")
        // Settings' watch-history button sits in its hidden about section; the row's own button opens the page.
        screen.clickTag("continue_history")
        screen.waitForTag("watch_history_screen")
        screen.clickTag("history_resume_${entry.id}")
        screen.waitForTag("watch_screen")
    }

    /**
     * Waits until the player is prepared on the resolved session's active variant and returns the
     * position it was first seen at (the placeholder stream can't be decoded, so it moves on at once).
     */
    private fun preparedVariant(activity: MainActivity, screen: Screen): Long {
        val watch = watchModel(activity)
        var start = -1L
        screen.waitFor("the session's stream prepared") {
            // Records the position at the first moment a media item is set, because the position
            // moves on right after.
            watch.player?.takeIf { it.currentMediaItem != null }?.let { if (start < 0) start = it.currentPosition }
            start >= 0 && watch.state.value.source != null
        }
        val state = watch.state.value
        val source = state.source!!
        // first throws if no variant has the active id, failing the test.
        val variant = source.variants.first { it.id == state.activeVariantId }
        assertEquals(CatalogPlaybackId(movie), source.catalogIdentity)
        assertNotNull(source.catalogSessionId)
        assertEquals(variant.uri, watch.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The variant's address must sit under this session's id, so playback goes through the
        // resolved session.
        assertTrue(variant.uri, variant.uri.startsWith("https://media.backend.example/api/v2/playback/media/${source.catalogSessionId}/"))
        screen.waitForText(activity.getString(R.string.watch_credits, source.credit))
        return start
    }

    private fun history() = AndroidPlaybackHistory.get(RuntimeEnvironment.getApplication()).state.value

    @Test
    fun historyEntryResumesAtItsPositionAndIsMarkedWatched() {
        val (activity, screen) = launch()
        signIn(activity)
        screen.waitForTag("continue_watching")
        openWatch(screen)
        // Playback began at the entry's saved 65 000 ms.
        assertEquals(65_000L, preparedVariant(activity, screen))
        val watch = watchModel(activity)

        screen.clickTag("watch_back")
        screen.waitForTag("watch_history_screen")
        // Leaving the watch screen releases the player.
        assertNull(watch.player)
        val status = { screen.tagged("history_status_${entry.id}")?.config?.get(SemanticsProperties.Text)?.single()?.text }
        // The film's row shows its position and duration, and no next-up line.
        screen.waitFor("the film's position and duration") {
            // Compared against the current history entry, since playback may have moved the saved
            // position.
            history().entries.single().let { status() == "${playbackTime(it.positionMs)} / ${playbackTime(it.durationMs)}" }
        }
        // getString with an empty argument gives the next-up line's fixed prefix, so any next-up
        // line would match.
        assertFalse(screen.texts().any { it.startsWith(activity.getString(R.string.watch_next_up, "")) })
        screen.clickTag("history_mark_${entry.id}")
        screen.waitFor("the entry marked watched") { history().entries.singleOrNull()?.watched == true }
        // A watched entry leaves the continuing list.
        assertTrue(history().continuing.isEmpty())
        screen.waitFor("the row shown watched") { status() == activity.getString(R.string.watch_watched) }
        assertTrue(activity.getString(R.string.watch_play_again) in screen.texts())
        // The mark button disappears once the entry is watched.
        assertNull(screen.tagged("history_mark_${entry.id}"))
    }

    @Test
    fun watchIsDeniedSignedOutAndPlaysTheSessionSignedIn() {
        val (activity, screen) = launch()
        openWatch(screen)
        screen.waitForTag("watch_error")
        screen.waitForText(activity.getString(R.string.watch_source_denied))
        // A denied source still offers retry, the demo and the offline sample.
        listOf("watch_retry", "watch_error_demo", "watch_offline_sample").forEach { assertNotNull(it, screen.tagged(it)) }
        // No player is created while the source is denied.
        assertNull(watchModel(activity).player)
        screen.clickTag("watch_mark_watched")
        screen.waitForTag("watch_watched")
        // Marking works while denied and records the entry under the movie's catalog identity.
        screen.waitFor("the title marked watched") { history().entries.singleOrNull()?.run { watched && identity == CatalogPlaybackId(movie) } == true }

        signIn(activity)
        // Retrying after sign-in resolves a session and prepares playback.
        screen.clickTag("watch_retry")
        preparedVariant(activity, screen)
        listOf("watch_play_pause", "watch_seek", "watch_fullscreen", "watch_player").forEach { assertNotNull(it, screen.tagged(it)) }
        // The stand-in's subtitle track reaches the screen's subtitle choices.
        screen.waitForTag("watch_subtitles_off")
    }

    @Test
    fun demoChoiceSignedOutPlaysTheStandInSample() {
        val (activity, screen) = launch()
        openWatch(screen)
        screen.clickTag("watch_error_demo")
        val watch = watchModel(activity)
        var uri: String? = null
        screen.waitFor("the sample session's stream prepared") {
            uri = watch.player?.currentMediaItem?.localConfiguration?.uri?.toString()
            uri?.startsWith("https://sample.hitv.test:8443/api/v2/playback/media/") == true
        }
        val source = watch.state.value.source!!
        assertTrue(source.originalDemo)
        assertEquals("hitv-motion-study", source.id)
        assertTrue(uri!!, uri!!.contains(source.onlineSessionId!!))
    }

    @Test
    fun serverListComesFromTheBackendAndTheEmbedServerOpensTheEmbedPlayer() {
        val (activity, screen) = launch()
        signIn(activity)
        openWatch(screen)
        preparedVariant(activity, screen)
        val watch = watchModel(activity)
        // The server list keeps the backend's order, with the embed-only server last.
        assertEquals(listOf("primary", "backup", "owned-player"), watch.state.value.servers.map { it.id })

        screen.clickTag("watch_servers")
        val dialog = Screen.dialog()
        val embedServer = dialog.waitForTag("server_owned-player")
        assertNotNull(dialog.tagged("server_list"))
        assertNotNull(dialog.tagged("server_primary"))
        // Invokes the row's click action directly on the dialog's semantics node.
        embedServer.config[SemanticsActions.OnClick].action!!()
        screen.settle(300)

        // Robolectric records the started intent instead of launching it, so its extras can be
        // checked.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EmbedPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("configured-server", intent.getStringExtra("mode"))
        assertEquals("owned-player", intent.getStringExtra("serverId"))
        assertEquals("MOVIE", intent.getStringExtra("mediaType"))
        assertEquals("1002", intent.getStringExtra("tmdbId"))
        // A movie launch carries no season.
        assertFalse(intent.hasExtra("season"))
        // Handing off to the embed player leaves no player in the watch model.
        assertNull(watch.player)

        // Starts the embed activity with the recorded intent, as the system would.
        val embed = launched.start(EmbedPlayerActivity::class.java, intent)
        val embedScreen = Screen(embed)
        embedScreen.waitForTag("embed_webview")
        val descriptor = embed.currentWebView!!.descriptor
        assertEquals("owned-player", descriptor.serverId)
        assertEquals(CatalogPlaybackId(movie), descriptor.identity)
        // The embed page is marked as authorized by the backend, with its own video under the
        // backend's media path.
        assertTrue(descriptor.backendAuthorized)
        assertTrue(descriptor.ownedVideo!!.uri, descriptor.ownedVideo!!.uri.startsWith("https://media.backend.example/api/v2/playback/media/"))

        // The embed's progress reaches the history through MainActivity's lambda.
        EmbedLaunches.progress(intent.getStringExtra("launch"), 42_000, 600_000, true)
        // The 42 000 ms reported by the embed becomes the history entry's position.
        screen.waitFor("the embed's progress in the history") { history().entries.firstOrNull()?.positionMs == 42_000L }
    }
}
