/*
 * Resolves a playback source for the current watch context (a catalog title through the router and
 * a chosen server, or a demo or online sample), builds an ExoPlayer for it and mirrors player
 * status, tracks and errors into one WatchState flow. An offer gate may first show a locker and
 * park the continuation until completeLocker runs it. Renewable sources are renewed from publish,
 * which runs on player events and on a 350 ms ticker. Player errors try another variant, then
 * another server, before they surface. releasePlayer bumps a generation counter so that late
 * renewal results are dropped.
 */
package com.example.hitv.ui.watch

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.example.hitv.data.catalog.MetadataLocale
import com.example.hitv.data.monetization.WatchOfferGate
import com.example.hitv.data.monetization.WatchOfferScope
import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.data.playback.GrantRenewalSchedule
import com.example.hitv.data.playback.MediaAuthorizationExpired
import com.example.hitv.data.playback.OnlineSampleProvider
import com.example.hitv.data.playback.OriginalDemo
import com.example.hitv.data.playback.PlaybackAuthorization
import com.example.hitv.data.playback.PlaybackFailure
import com.example.hitv.data.playback.PlaybackHistoryRepository
import com.example.hitv.data.playback.PlaybackPreferences
import com.example.hitv.data.playback.PlaybackResult
import com.example.hitv.data.playback.PlaybackRouter
import com.example.hitv.data.playback.PlaybackSource
import com.example.hitv.data.playback.PlaybackTransport
import com.example.hitv.data.playback.ProviderIssue
import com.example.hitv.data.playback.ServerFailover
import com.example.hitv.data.playback.ServerListResult
import com.example.hitv.data.playback.ServerMode
import com.example.hitv.data.playback.ServerStatus
import com.example.hitv.data.playback.StreamKind
import com.example.hitv.data.playback.VariantFailover
import com.example.hitv.data.playback.VideoVariant
import com.example.hitv.data.playback.WatchContext
import com.example.hitv.data.playback.WatchHistoryEntry
import com.example.hitv.data.playback.WatchServerDirectory
import com.example.hitv.data.playback.historySnapshot
import com.example.hitv.ui.monetization.MonetizationViewModel
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient

/**
 * Every collaborator except the context is optional. With a null history no progress is loaded or
 * saved. With a null serverDirectory the server list is not fetched. With a null watchOffers no
 * locker is ever shown.
 */
class WatchViewModel internal constructor(
    context: Context,
    private val router: PlaybackRouter = PlaybackRouter(),
    private val demo: () -> PlaybackSource = { OriginalDemo.source(StreamKind.MP4) },
    private val history: PlaybackHistoryRepository? = null,
    private val httpClient: OkHttpClient? = null,
    private val onlineSamples: OnlineSampleProvider? = null,
    private val serverDirectory: WatchServerDirectory? = null,
    private val watchOffers: WatchOfferGate? = null,
) : ViewModel() {
    // Only the application context is kept. It feeds the renderers factory, the player builder and
    // the transport factory.
    private val app = context.applicationContext
    // The single source of UI state. Most changes copy the previous state, but resolve and close
    // replace it wholesale.
    internal val mutable = MutableStateFlow(WatchState())
    val state: StateFlow<WatchState> = mutable.asStateFlow()
    // Holds the monetization model while an offer locker is shown, and null otherwise.
    // requireOffers sets it, and completeLocker and close clear it.
    private val lockerState = MutableStateFlow<MonetizationViewModel?>(null)
    val locker: StateFlow<MonetizationViewModel?> = lockerState.asStateFlow()
    // Set by requireOffers so the locker screen can show which server and title it is gating.
    var lockerServer = "primary"
        private set
    var lockerTitle = "HITV Motion Study"
        private set
    // The continuation to run once the locker is completed. close drops it, so a closed screen
    // does not resume.
    private var afterLocker: (() -> Unit)? = null
    var player: ExoPlayer? = null
        private set
    var originalOrientation: Int? = null
    // The resolve or embed request coroutine. Both paths share this job, so starting one cancels
    // the other.
    private var request: Job? = null
    private var serverRequest: Job? = null
    // The in-flight renewal coroutine. releasePlayer cancels it.
    private var renewal: Job? = null
    // The 350 ms publish loop of the current player. It is started in buildPlayer and cancelled in
    // releasePlayer.
    private var ticker: Job? = null
    // Key of the open watch session. resolve captures it and drops a result if open switched to
    // another session in the meantime.
    private var session = ""
    private var currentContext = WatchContext()
    private var language = "en"
    // True when the context has no title, or after playDemo or offlineSample. Demo mode skips
    // server listing, server failover and the renewal checks in publish.
    private var usingDemo = false
    private var offlineDemo = false
    private var selectedServer = "primary"
    private val serverFailover = ServerFailover()
    // Playback position reported while an embedded player replaces the native one. foreground or
    // the next successful renewal consumes it and then clears it.
    private var embeddedPosition: Long? = null
    // Set by prepareEmbed. The next return to foreground then rebuilds playback through resolve
    // instead of resuming a player.
    private var nativeReleasedForEmbed = false
    private var authorization: PlaybackAuthorization? = null
    private var activeVariantId: String? = null
    // Incremented by every releasePlayer. A renewal coroutine compares its captured copy with this
    // value and discards its result when they differ.
    private var renewalGeneration = 0L
    private val renewalSchedule = GrantRenewalSchedule()
    private var foreground = true
    // Whether playback should resume when the screen returns to foreground. It is captured by
    // background and embeddedProgress and consumed by foreground.
    private var resumeAfterBackground = false
    // Tri-state. Null means no decision is pending and the player's playWhenReady decides. A value
    // records whether to resume once a pending renewal succeeds. A successful renewal or
    // releasePlayer clears it.
    private var resumeAfterRenewal: Boolean? = null
    // The issue of the latest failed or denied renewal. A successful renewal clears it. NETWORK
    // lets networkAvailable and foreground retry, and any value makes togglePlaying force a
    // renewal.
    private var lastRenewalIssue: ProviderIssue? = null
    // Makes publish report an expired grant only once, until a renewal succeeds or the player is
    // released.
    private var grantExpiredReported = false
    // Holds "auto", "off" or a language code. subtitleLanguage is derived from it: "auto" gives
    // the UI language, "off" gives null, and any other value is used as-is.
    private var subtitlePreference = "auto"
    private var subtitleLanguage: String? = "en"
    // The client chosen in resolve for the current source. buildPlayer falls back to the injected
    // httpClient when this is null.
    private var resolvedHttpClient: OkHttpClient? = null
    // History entry for the current source. While it is null, saveProgress records nothing.
    private var boundEntry: WatchHistoryEntry? = null
    // Once set, saved progress records the full capped duration as the position and marks the
    // entry watched.
    private var markedWatched = false
    private var playerListener: Player.Listener? = null
    // The elapsedRealtime of the last saved checkpoint. Unforced saves are spaced at least 5000 ms
    // apart.
    private var checkpointAt = 0L

    // Maps the choice ids built in updateTracks ("track:g:i", "text:g:i", "audio:g:i") to a track
    // group and track index, so the selection methods can build overrides. They are rebuilt on
    // every track change and cleared with the player.
    private val videoTracks = mutableMapOf<String, Pair<TrackGroup, Int>>()
    private val textTracks = mutableMapOf<String, Pair<TrackGroup, Int>>()
    private val audioTracks = mutableMapOf<String, Pair<TrackGroup, Int>>()

    // No-op hook for playback diagnostics.
    private fun diagnostic(event: String) {}

    // History is loaded and flushed before its storage issue flag is mirrored into the watch state.
    init {
        history?.let { repository ->
            viewModelScope.launch {
                repository.load()
                repository.flush()
                LibraryIssueCollector(repository, this@WatchViewModel)(this)
            }
        }
    }

    // Returns true when the gate has offers for this identity and server. A new locker then
    // replaces any previous one (after cancelling its pending work), the playing flags are cleared
    // and proceed is stored for completeLocker. With no gate or no offers it returns false without
    // side effects, and the caller continues directly. A null identity stands for the demo.
    private suspend fun requireOffers(
        identity: CatalogPlaybackId?,
        server: String,
        proceed: () -> Unit,
    ): Boolean {
        val gate = watchOffers ?: return false
        val offers = gate.check(WatchOfferScope(identity, server)) ?: return false
        lockerState.value?.cancelPending()
        lockerState.value = MonetizationViewModel(offers)
        lockerServer = server
        lockerTitle = if (identity == null) {
            "HITV Motion Study"
        } else {
            // A catalog locker uses the context title's text and falls back to the content id when
            // no title text is present.
            currentContext.title?.title?.text ?: identity.key.contentId
        }
        afterLocker = proceed
        mutable.update {
            it.copy(
                resolving = false,
                playing = false,
                buffering = false,
            )
        }
        return true
    }

    // Pauses native playback and force-saves progress. Then, unless the gate shows a locker, it
    // calls open. The locker's continuation re-enters requestEmbed, so the gate is consulted again
    // for the same server after completeLocker. A context without a catalog identity returns at
    // once.
    fun requestEmbed(server: String, open: () -> Unit) {
        val identity = currentContext.identity ?: return
        val position = player?.currentPosition ?: mutable.value.positionMs
        player?.pause()
        saveProgress(force = true)
        // The embed request takes over the shared request job, so any resolve still running is
        // cancelled.
        request?.cancel()
        request = viewModelScope.launch {
            try {
                if (!requireOffers(identity, server) { requestEmbed(server, open) }) open()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure from the gate is shown as a network error, keeping the
                // position captured before the pause.
                mutable.update { watch ->
                    watch.copy(
                        playing = false,
                        positionMs = position,
                        error = WatchError.NETWORK,
                    )
                }
            }
        }
    }

    // A null watch closes the model; otherwise it opens the context in the given locale.
    fun load(watch: WatchContext?, locale: String) {
        if (watch == null) close() else open(watch, locale)
    }

    // Only the part of the locale before the first '-' is kept, so "pt-BR" gives "pt". The context
    // and language update even for the same session key. Only a new key resets the server choice,
    // failover and embed state, then resolves and fetches servers.
    fun open(context: WatchContext, locale: String) {
        language = locale.substringBefore('-')
        currentContext = context
        // Reopening the same session keeps the current player and state untouched.
        if (session == context.sessionKey) return
        session = context.sessionKey
        // A context without a title plays the demo instead of a catalog source.
        usingDemo = context.title == null
        offlineDemo = false
        selectedServer = "primary"
        serverFailover.reset()
        embeddedPosition = null
        nativeReleasedForEmbed = false
        mutable.update {
            it.copy(
                servers = emptyList(),
                serversLoading = false,
                serversError = false,
                selectedServerId = "primary",
                failedServers = emptySet(),
                serverSwitches = 0,
            )
        }
        resolve()
        refreshServers()
    }

    // Cancels any earlier fetch. There is no fetch for demos, for contexts without an identity or
    // without a directory. In those cases the loading flags are left as they were.
    fun refreshServers() {
        serverRequest?.cancel()
        val identity = currentContext.identity
        if (identity == null || usingDemo || serverDirectory == null) return
        mutable.update { it.copy(serversLoading = true, serversError = false) }
        serverRequest = viewModelScope.launch {
            val result = serverDirectory.list(identity)
            // The result is dropped if the context moved to another identity or switched to the
            // demo while the list was loading.
            if (currentContext.identity != identity || usingDemo) return@launch
            mutable.update {
                // Any result other than Ready counts as a server list error and keeps the previous
                // servers list.
                when (result) {
                    is ServerListResult.Ready -> it.copy(servers = result.servers, serversLoading = false, serversError = false)
                    else -> it.copy(serversLoading = false, serversError = true)
                }
            }
        }
    }

    // Only servers listed as NATIVE and AVAILABLE can be picked; other ids are ignored. Picking
    // the current server again does nothing unless an error is shown, so it then acts as a retry.
    // Position and play intent carry into the new resolve.
    fun selectServer(id: String) {
        val server = mutable.value.servers.firstOrNull {
            it.id == id && it.mode == ServerMode.NATIVE && it.status == ServerStatus.AVAILABLE
        } ?: return
        if (selectedServer == server.id && mutable.value.error == null) return
        val position = player?.currentPosition ?: mutable.value.positionMs
        val shouldPlay = player?.playWhenReady ?: true
        // Failover history restarts from the chosen server, and the server leaves failedServers,
        // so the user can return to a server that failed before.
        serverFailover.reset(id)
        selectedServer = id
        usingDemo = false
        offlineDemo = false
        mutable.update {
            it.copy(
                failedServers = it.failedServers - id,
                serverSwitches = it.serverSwitches + 1,
            )
        }
        diagnostic("server_switch_$id")
        resolve(position, shouldPlay)
    }

    // Returns false for demos, or when ServerFailover offers no next server. Otherwise it marks
    // the previous server as failed, counts a switch and resolves the next server at the given
    // position.
    private fun failoverServer(issue: ProviderIssue, position: Long, shouldPlay: Boolean): Boolean {
        if (usingDemo) return false
        val next = serverFailover.next(selectedServer, mutable.value.servers, issue) ?: return false
        val previous = selectedServer
        selectedServer = next.id
        mutable.update {
            it.copy(
                failedServers = it.failedServers + previous,
                serverSwitches = it.serverSwitches + 1,
            )
        }
        diagnostic("server_failover_${next.id}")
        // The new coroutine yields first, so the caller (a resolve coroutine or a player error
        // callback) returns before resolve cancels the request job and releases the player.
        viewModelScope.launch {
            yield()
            resolve(position, shouldPlay)
        }
        return true
    }

    // Hands playback to an embedded player. The position is clamped to at least 0 and stored, and
    // the native player is released. The next return to foreground re-resolves at
    // embeddedPosition.
    fun prepareEmbed(): Long {
        val position = (player?.currentPosition ?: mutable.value.positionMs).coerceAtLeast(0L)
        // releasePlayer clears boundEntry. The entry is saved and restored around the release so
        // embeddedProgress can keep recording history.
        val entry = boundEntry
        // background runs before the release. It captures the resume intent and force-saves
        // progress while the player still exists.
        background()
        releasePlayer()
        boundEntry = entry
        embeddedPosition = position
        nativeReleasedForEmbed = true
        mutable.update { it.copy(playing = false, buffering = false, positionMs = position) }
        return position
    }

    fun embeddedProgress(
        identity: CatalogPlaybackId,
        position: Long,
        duration: Long,
        paused: Boolean,
    ) {
        // Reports for another identity and impossible values are ignored. For example, position
        // 120000 with duration 90000 is dropped, as is a duration of 0 or one above MAX_DURATION.
        // An accepted report updates the resume position and play intent and records unwatched
        // progress.
        if (currentContext.identity != identity || position < 0L || duration <= 0L || duration > WatchHistoryEntry.MAX_DURATION || position > duration) return
        embeddedPosition = position
        resumeAfterBackground = !paused
        boundEntry?.let {
            history?.record(
                it.copy(
                    positionMs = position,
                    durationMs = duration,
                    watched = false,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    // Switches to demo mode and resolves from the start.
    fun playDemo() {
        usingDemo = true
        offlineDemo = false
        selectedServer = "primary"
        resolve()
    }

    // Like playDemo, but resolve then skips the online sample provider and uses the bundled
    // source.
    fun offlineSample() {
        usingDemo = true
        offlineDemo = true
        selectedServer = "primary"
        resolve()
    }

    // Replaces the state with a fresh resolving state and carries over only the fullscreen and
    // server fields, so old errors, tracks and source are cleared. It then loads history, consults
    // the gate, fetches a source and builds the player. A null position means resume from history.
    private fun resolve(position: Long? = null, shouldPlay: Boolean = true) {
        request?.cancel()
        // Releasing first force-saves the old player's progress and bumps the renewal generation,
        // so an in-flight renewal cannot touch the next player.
        releasePlayer()
        val preserved = mutable.value
        mutable.value = WatchState(
            resolving = true,
            fullscreen = preserved.fullscreen,
            servers = preserved.servers,
            serversLoading = preserved.serversLoading,
            serversError = preserved.serversError,
            selectedServerId = selectedServer,
            failedServers = preserved.failedServers,
            serverSwitches = preserved.serverSwitches,
        )
        // The session at launch time. A result that arrives after open switched sessions is
        // dropped below.
        val expected = session
        request = viewModelScope.launch {
            try {
                // History is loaded before the lookup below reads saved entries and preferences.
                history?.load()
                history?.flush()
                // The gate runs for demos (with a null identity) and for catalog identities. A
                // non-demo context without an identity skips it and ends as unavailable.
                if (
                    (usingDemo || currentContext.identity != null) &&
                    requireOffers(
                        identity = currentContext.identity.takeUnless { usingDemo },
                        server = selectedServer,
                    ) { resolve(position, shouldPlay) }
                ) return@launch
                // Demos use the online sample provider when it exists and offline mode is off.
                // Otherwise they use the bundled source: MP4 comes from the injected demo factory,
                // and other kinds come from OriginalDemo.source.
                val result = if (usingDemo) {
                    if (onlineSamples != null && !offlineDemo) {
                        onlineSamples.resolveSample(currentContext.identity, localeForSession(), currentContext.demoFormat)
                    } else {
                        PlaybackResult.Ready(
                            if (currentContext.demoFormat == StreamKind.MP4) demo() else OriginalDemo.source(currentContext.demoFormat),
                        )
                    }
                } else {
                    // Catalog titles are resolved for the selected server. A missing identity
                    // gives Unavailable.
                    currentContext.identity?.let { router.resolveServer(it, selectedServer) }
                        ?: PlaybackResult.Unavailable
                }
                ensureActive()
                if (session != expected) return@launch
                when {
                    // A Ready source that fails PlaybackRouter.validSource falls through to the
                    // last branch and shows as unavailable.
                    result is PlaybackResult.Ready && PlaybackRouter.validSource(result.source, result.source.originalDemo) -> {
                        // Online sample sessions load media through the sample provider's client.
                        // All other sources use the injected client.
                        resolvedHttpClient = if (result.source.onlineSessionId != null) onlineSamples?.mediaClient() else httpClient
                        val preferences = history?.state?.value?.preferences ?: PlaybackPreferences()
                        subtitlePreference = preferences.subtitles
                        // For example, preference "auto" with locale "de-AT" gives "de", "off"
                        // gives null, and "fr" stays "fr".
                        subtitleLanguage = when (subtitlePreference) {
                            "auto" -> language
                            "off" -> null
                            else -> subtitlePreference
                        }
                        boundEntry = entry(result.source)
                        // A saved position is restored only from an unwatched entry, so a finished
                        // title starts at 0. An explicit position wins: 30000 passed in beats
                        // 60000 saved.
                        val restored = history?.state?.value?.entries?.firstOrNull { it.id == boundEntry?.id }
                            ?.takeUnless { it.watched }
                        val restoredPosition = position ?: restored?.positionMs ?: 0L
                        // A new source starts unwatched, and the checkpoint timer is reset so its
                        // first unforced save is not throttled by the old source.
                        markedWatched = false
                        checkpointAt = 0L
                        mutable.update {
                            it.copy(source = result.source, resolving = false)
                        }
                        buildPlayer(result.source, restoredPosition, shouldPlay)
                    }
                    result is PlaybackResult.Failed -> {
                        // A failure first tries another server. Only when none is left does the
                        // issue map to an on-screen error.
                        if (!failoverServer(result.issue, position ?: 0L, shouldPlay)) {
                            val error = when (result.issue) {
                                ProviderIssue.NETWORK -> WatchError.NETWORK
                                ProviderIssue.EXPIRED -> WatchError.EXPIRED
                                ProviderIssue.DENIED -> WatchError.DENIED
                                else -> WatchError.PROVIDER
                            }
                            mutable.update { it.copy(resolving = false, error = error) }
                        }
                    }
                    else -> mutable.update {
                        // Unavailable results, and Ready sources rejected by validation, end here.
                        it.copy(resolving = false, unavailable = true)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Unexpected exceptions become UNKNOWN, while cancellation still propagates.
                mutable.update { it.copy(resolving = false, error = WatchError.UNKNOWN) }
            }
        }
    }

    // Stops playback for the current grant. It revokes the authorization, force-saves progress
    // while the player still reports its position, shows the mapped error and pauses and stops the
    // player. The stopped player stays in place until the next resolve or release.
    private fun denyRenewal(issue: ProviderIssue) {
        lastRenewalIssue = issue
        authorization?.revoke()
        saveProgress(force = true)
        val error = when (issue) {
            ProviderIssue.DENIED -> WatchError.DENIED
            ProviderIssue.EXPIRED -> WatchError.EXPIRED
            ProviderIssue.NETWORK -> WatchError.NETWORK
            else -> WatchError.PROVIDER
        }
        mutable.update {
            it.copy(
                playing = false,
                buffering = false,
                error = error,
                renewing = false,
            )
        }
        player?.pause()
        player?.stop()
        diagnostic("renewal_denied_${issue.name}")
    }

    // Returns early without a source identity or player, in background, when the router cannot
    // renew the source, after playback ended, or when renewalSchedule.start declines at this time.
    // force is passed to the schedule. resetPlayer makes the renewed media reload even if the
    // variant is unchanged.
    private fun requestRenewal(force: Boolean = false, resetPlayer: Boolean = false) {
        val source = mutable.value.source ?: return
        val identity = source.catalogIdentity ?: return
        val instance = player ?: return
        val now = System.currentTimeMillis() / 1000
        if (!foreground || !router.canRenew(source) || instance.playbackState == Player.STATE_ENDED) return
        if (!renewalSchedule.start(now, force)) return
        // Captured so a result that arrives after releasePlayer can be recognized and dropped.
        val generation = renewalGeneration
        mutable.update { it.copy(renewing = true) }
        diagnostic("renewal_started")
        renewal = viewModelScope.launch {
            val result = try {
                // An offer gate can interrupt a renewal. The player is paused, and after the
                // locker a full resolve restarts at the current position, playing if it played
                // before the pause.
                val playing = instance.playWhenReady
                if (requireOffers(identity, selectedServer) {
                        resolve(instance.currentPosition, playing)
                    }
                ) {
                    instance.pause()
                    return@launch
                }
                router.renew(identity, source)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Non-cancellation failures of the gate or the router are handled like a failed
                // renewal for network reasons.
                PlaybackResult.Failed(ProviderIssue.NETWORK)
            }
            ensureActive()
            // The result is dropped if the player was released or replaced, or the context moved
            // to another identity, while the renewal was awaited.
            if (generation != renewalGeneration || player !== instance || currentContext.identity != identity) return@launch
            // The state is read again because a variant failover may have changed it during the
            // await.
            val latest = mutable.value.source ?: return@launch
            val renewalNow = System.currentTimeMillis() / 1000
            when (result) {
                is PlaybackResult.Ready -> {
                    val renewed = result.source
                    // The active variant is kept if the renewed source still offers it now.
                    // Otherwise the first variant available now is used.
                    val previousVariant = latest.variants.firstOrNull { it.id == activeVariantId }
                    val nextVariant = renewed.variants.find { it.id == activeVariantId && it.available(renewalNow) }
                        ?: renewed.variants.firstOrNull { it.available(renewalNow) }
                    when {
                        // The router rejects the renewed source itself, so the renewal ends as
                        // denied.
                        !router.isCurrent(renewed) -> {
                            renewalSchedule.failed(ProviderIssue.DENIED, renewalNow)
                            denyRenewal(ProviderIssue.DENIED)
                        }
                        // A grant that has already expired, or one with no playable variant, ends
                        // as expired.
                        renewed.expiresAtSeconds <= renewalNow || nextVariant == null -> {
                            renewalSchedule.failed(ProviderIssue.EXPIRED, renewalNow)
                            denyRenewal(ProviderIssue.EXPIRED)
                        }
                        else -> {
                            // A resume decision recorded while waiting for this renewal wins over
                            // the player's current intent.
                            val shouldResume = resumeAfterRenewal ?: instance.playWhenReady
                            // After embedding, playback resumes where the embedded player stopped,
                            // not at the paused native position.
                            val resumePosition = embeddedPosition ?: instance.currentPosition.coerceAtLeast(0L)
                            // The media reloads when forced, when the variant URI or kind changed,
                            // when subtitles or allowed hosts changed, or when the player is idle
                            // or failed. Otherwise the existing media keeps playing under the
                            // updated authorization.
                            val replacement = resetPlayer ||
                                previousVariant?.uri != nextVariant.uri ||
                                previousVariant?.kind != nextVariant.kind ||
                                latest.subtitles != renewed.subtitles ||
                                latest.allowedHosts != renewed.allowedHosts ||
                                instance.playbackState == Player.STATE_IDLE ||
                                instance.playerError != null
                            val variantChanged = activeVariantId != nextVariant.id
                            activeVariantId = nextVariant.id
                            authorization?.update(renewed, nextVariant.id)
                            mutable.update { watch ->
                                watch.copy(
                                    source = renewed,
                                    unavailable = false,
                                    error = null,
                                    selectedQuality = nextVariant.id.takeIf { variantChanged } ?: watch.selectedQuality,
                                    activeVariantId = nextVariant.id,
                                    renewals = watch.renewals + 1,
                                    renewing = false,
                                    sourceSwitches = watch.sourceSwitches + if (variantChanged) 1 else 0,
                                )
                            }
                            // Success clears the failure, the pending resume decision and the
                            // expired report.
                            lastRenewalIssue = null
                            resumeAfterRenewal = null
                            grantExpiredReported = false
                            renewalSchedule.schedule(renewed, nextVariant, renewalNow, true)
                            if (replacement) {
                                // Track overrides refer to the old media item's groups, so they
                                // are cleared before the reload. The audio language comes from the
                                // selected audio track if known, otherwise from the first
                                // preferred audio language. Text settings are rebuilt from the
                                // subtitle preference.
                                val language = audioTracks[mutable.value.selectedAudio]?.let { (group, index) ->
                                    group.getFormat(index).language
                                } ?: instance.trackSelectionParameters.preferredAudioLanguages.firstOrNull()
                                instance.trackSelectionParameters = instance.trackSelectionParameters
                                    .buildUpon()
                                    .clearOverrides()
                                    .setPreferredAudioLanguage(
                                        language,
                                    )
                                    .setPreferredTextLanguage(subtitleLanguage)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlePreference == "off")
                                    .build()
                                // Playback resumes only if it should and the screen is still in
                                // foreground.
                                loadVariant(nextVariant, resumePosition, shouldResume && foreground)
                            } else {
                                // Without a reload, an embedded position still needs an explicit
                                // seek.
                                if (embeddedPosition != null) instance.seekTo(resumePosition)
                                if (shouldResume && foreground) instance.play() else instance.pause()
                            }
                            embeddedPosition = null
                            // Tracks are republished right away. The listener's onTracksChanged
                            // updates them again when the player reports new tracks.
                            updateTracks(instance.currentTracks)
                            diagnostic(if (replacement) "renewed_media_replaced" else "renewed_media_retained")
                        }
                    }
                }
                else -> {
                    // Results that are neither Ready nor Failed count as UNAVAILABLE.
                    val issue = (result as? PlaybackResult.Failed)?.issue ?: ProviderIssue.UNAVAILABLE
                    renewalSchedule.failed(issue, renewalNow)
                    lastRenewalIssue = issue
                    mutable.update {
                        it.copy(
                            renewalFailures = it.renewalFailures + 1,
                            renewing = false,
                        )
                    }
                    // Only network failures are retried by the schedule; other issues deny. After
                    // a network failure playback continues while the grant is valid. Once the
                    // grant has expired, or when the player needed a reset, playback pauses with a
                    // network error and remembers whether to resume.
                    if (issue != ProviderIssue.NETWORK) {
                        denyRenewal(issue)
                    } else if (latest.expiresAtSeconds <= renewalNow || resetPlayer) {
                        if (resumeAfterRenewal == null) resumeAfterRenewal = instance.playWhenReady
                        instance.pause()
                        mutable.update { it.copy(playing = false, error = WatchError.NETWORK) }
                    }
                    diagnostic("renewal_failed_${issue.name}")
                }
            }
        }
    }

    private fun localeForSession(): String = MetadataLocale.resolve(language)

    // Failover history is per player, so each new player starts with no failed variants. Decoder
    // fallback lets playback try another decoder when the first fails to initialize.
    private fun buildPlayer(source: PlaybackSource, position: Long, shouldPlay: Boolean) {
        variantFailover.reset()
        val factory = DefaultRenderersFactory(app)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    .map { info ->
                        // The emulator's goldfish H.264 decoder is used with adaptive playback disabled.
                        if (info.name == "c2.goldfish.h264.decoder") {
                            MediaCodecInfo.newInstance(
                                info.name,
                                info.mimeType,
                                info.codecMimeType,
                                info.capabilities,
                                info.hardwareAccelerated,
                                info.softwareOnly,
                                info.vendor,
                                true,
                                info.secure,
                            )
                        } else {
                            info
                        }
                    }
            }
        // The guard decides whether a source is still current. Demo sources pass offline, and
        // online samples pass while the sample provider confirms them. Catalog sources ask the
        // router. The guard is handed to the transport factory.
        val guard = PlaybackAuthorization(source) {
            if (it.originalDemo) {
                it.onlineSessionId == null || onlineSamples?.isSampleCurrent(it) == true
            } else {
                router.isCurrent(it)
            }
        }
        authorization = guard
        // The load error policy retries loads at least twice before failing.
        val built = ExoPlayer.Builder(app, factory)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(PlaybackTransport.factory(app, source, resolvedHttpClient ?: httpClient, guard))
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(2))
            )
            .build()
        player = built
        // Passing true lets the player handle audio focus. setHandleAudioBecomingNoisy pauses
        // playback when audio output becomes noisy, such as on headphone removal.
        built.setAudioAttributes(AudioAttributes.DEFAULT, true)
        built.setHandleAudioBecomingNoisy(true)
        val listener = object : Player.Listener {
            // A rendered frame is what enables progress saving in saveProgress, so the first
            // checkpoint is forced here.
            override fun onRenderedFirstFrame() {
                mutable.update { it.copy(renderedFrame = true) }
                saveProgress(force = true)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                mutable.update { it.copy(videoHeight = videoSize.height) }
            }

            // Cues without text are skipped, and the text of the rest is joined with newlines.
            override fun onCues(cueGroup: CueGroup) {
                mutable.update {
                    it.copy(captionText = cueGroup.cues.mapNotNull { cue -> cue.text?.toString() }.joinToString("\n"))
                }
            }

            // Publishes after each batch of player events, on top of the ticker.
            override fun onEvents(player: Player, events: Player.Events) {
                publish()
            }

            override fun onTracksChanged(tracks: Tracks) {
                updateTracks(tracks)
                publish()
            }

            // The cause chain is walked up to 8 levels. A MediaAuthorizationExpired anywhere wins,
            // then an HTTP status mapped by PlaybackFailure.http, then the player's error code.
            override fun onPlayerError(error: PlaybackException) {
                val httpStatus = generateSequence<Throwable>(error) { it.cause }
                    .take(8)
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()?.responseCode
                val tokenExpired = generateSequence<Throwable>(error) { it.cause }
                    .take(8)
                    .any { it is MediaAuthorizationExpired }
                val watchError = when {
                    tokenExpired -> WatchError.EXPIRED
                    httpStatus != null -> when (PlaybackFailure.http(httpStatus)) {
                        ProviderIssue.DENIED -> WatchError.DENIED
                        ProviderIssue.EXPIRED -> WatchError.EXPIRED
                        ProviderIssue.NETWORK -> WatchError.NETWORK
                        else -> WatchError.PROVIDER
                    }
                    else -> when (error.errorCode) {
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> WatchError.NETWORK
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> WatchError.FORMAT
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FAILED -> WatchError.DECODER
                        else -> WatchError.UNKNOWN
                    }
                }
                // Callbacks from a replaced player, or for an error that is no longer the player's
                // current one, are ignored.
                if (player !== built || built.playerError !== error) return
                val current = mutable.value.source ?: return
                // For renewable catalog sources, 401, 403, 410 or an expired token count as grant
                // problems. If renewalSchedule.mediaRepair allows it, playback pauses and a forced
                // renewal reloads the player. Otherwise the renewal is denied as expired or
                // denied.
                if (
                    !current.originalDemo &&
                    router.canRenew(current) &&
                    (
                        httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            httpStatus == HttpURLConnection.HTTP_FORBIDDEN ||
                            httpStatus == HttpURLConnection.HTTP_GONE ||
                            watchError == WatchError.EXPIRED
                        )
                ) {
                    val recovered = renewalSchedule.mediaRepair(System.currentTimeMillis() / 1000)
                    if (recovered) {
                        if (resumeAfterRenewal == null) resumeAfterRenewal = built.playWhenReady
                        built.pause()
                        requestRenewal(force = true, resetPlayer = true)
                        return
                    }
                    denyRenewal(if (watchError == WatchError.EXPIRED) ProviderIssue.EXPIRED else ProviderIssue.DENIED)
                    return
                }
                // Maps the watch error back to a provider issue for failover. FORMAT, DECODER and
                // PROVIDER become UNAVAILABLE, and other errors become INVALID_RESPONSE.
                val issue = when (watchError) {
                    WatchError.NETWORK -> ProviderIssue.NETWORK
                    WatchError.DENIED -> ProviderIssue.DENIED
                    WatchError.EXPIRED -> ProviderIssue.EXPIRED
                    WatchError.FORMAT, WatchError.DECODER, WatchError.PROVIDER -> ProviderIssue.UNAVAILABLE
                    else -> ProviderIssue.INVALID_RESPONSE
                }
                // Another variant of the same source is tried first.
                val nextVariant = variantFailover.next(
                    current,
                    activeVariantId,
                    issue,
                    System.currentTimeMillis() / 1000,
                )
                if (nextVariant != null) {
                    val resumePosition = built.currentPosition.coerceAtLeast(0L)
                    val shouldPlay = built.playWhenReady
                    mutable.update {
                        it.copy(
                            buffering = true,
                            error = null,
                            selectedQuality = nextVariant.id,
                            renderedFrame = false,
                            sourceSwitches = it.sourceSwitches + 1,
                        )
                    }
                    // Video overrides and size limits belong to the failed variant's tracks, so
                    // they are cleared before loading the next variant.
                    built.trackSelectionParameters = built.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .clearVideoSizeConstraints()
                        .setForceHighestSupportedBitrate(false)
                        .build()
                    loadVariant(nextVariant, resumePosition, shouldPlay)
                    return
                }
                // Only network and provider errors try another server. Format, decoder and grant
                // errors surface directly.
                if (watchError in setOf(WatchError.NETWORK, WatchError.PROVIDER) &&
                    failoverServer(issue, built.currentPosition.coerceAtLeast(0L), built.playWhenReady)
                ) {
                    return
                }
                mutable.update { it.copy(playing = false, buffering = false, error = watchError) }
            }

        }
        playerListener = listener
        built.addListener(listener)
        // These are the initial track preferences. Text tracks with an undetermined language are
        // not auto-selected, and the audio language comes from saved preferences.
        built.trackSelectionParameters = built.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(subtitleLanguage)
            .setSelectUndeterminedTextLanguage(false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlePreference == "off")
            .setPreferredAudioLanguage(history?.state?.value?.preferences?.audioLanguage)
            .build()
        // If no variant is available now, the state shows EXPIRED and no media, renewal schedule
        // or ticker is started.
        val initialVariant = source.variants.firstOrNull { it.available(System.currentTimeMillis() / 1000) }
        if (initialVariant == null) {
            mutable.update { it.copy(error = WatchError.EXPIRED) }
            return
        }
        loadVariant(initialVariant, position, shouldPlay)
        renewalSchedule.schedule(source, initialVariant, System.currentTimeMillis() / 1000)
        // Publishing every 350 ms keeps the position and the expiry checks current between player
        // events. releasePlayer cancels this loop.
        ticker = viewModelScope.launch {
            while (isActive) {
                publish()
                delay(350)
            }
        }
    }

    // Requires a source in state. The variant is recorded as active and the authorization is
    // updated before the item is set, so transport checks match the new variant. The frame, video
    // height and captions are reset, and the position is clamped to at least 0.
    private fun loadVariant(variant: VideoVariant, position: Long, shouldPlay: Boolean) {
        val source = mutable.value.source ?: return
        activeVariantId = variant.id
        authorization?.update(source, variant.id)
        mutable.update {
            it.copy(
                buffering = true,
                renderedFrame = false,
                videoHeight = 0,
                captionText = "",
                activeVariantId = variant.id,
            )
        }
        val itemBuilder = MediaItem.Builder()
            .setMediaId(source.id)
            .setUri(variant.uri)
            .setMimeType(variant.kind.mime)
            .setSubtitleConfigurations(
                source.subtitles.map {
                    // Each subtitle of the source is side-loaded with the media item, with its
                    // MIME type, language and label.
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.uri))
                        .setMimeType(it.mimeType)
                        .setLanguage(it.language)
                        .setLabel(it.label)
                        .build()
                },
            )
        player?.apply {
            setMediaItem(itemBuilder.build(), position.coerceAtLeast(0L))
            prepare()
            playWhenReady = shouldPlay
        }
    }

    // Rebuilds the three id maps and choice lists from the player's tracks and skips unsupported
    // tracks. Ids encode the group index and track index, so the second track of the first group,
    // if video, is "track:0:1". Video labels use the height, such as "720p", or "Video n" when the
    // height is unknown.
    private fun updateTracks(tracks: Tracks) {
        videoTracks.clear()
        textTracks.clear()
        audioTracks.clear()
        val videos = mutableListOf<WatchChoice>()
        val captions = mutableListOf<WatchChoice>()
        val audios = mutableListOf<WatchChoice>()
        // These defaults stay when no text or audio track is selected.
        var selectedCaption = "off"
        var selectedAudio = "auto"
        tracks.groups.forEachIndexed { group, trackGroup ->
            for (index in 0 until trackGroup.length) {
                if (!trackGroup.isTrackSupported(index)) continue
                val format = trackGroup.getTrackFormat(index)
                if (trackGroup.type == C.TRACK_TYPE_VIDEO) {
                    val id = "track:$group:$index"
                    videoTracks[id] = trackGroup.mediaTrackGroup to index
                    videos += WatchChoice(id, format.height.takeIf { it > 0 }?.let { "${it}p" } ?: "Video ${index + 1}")
                }
                if (trackGroup.type == C.TRACK_TYPE_TEXT) {
                    val id = "text:$group:$index"
                    textTracks[id] = trackGroup.mediaTrackGroup to index
                    captions += WatchChoice(id, format.label ?: format.language ?: "Subtitles")
                    if (trackGroup.isTrackSelected(index)) selectedCaption = id
                }
                if (trackGroup.type == C.TRACK_TYPE_AUDIO) {
                    val id = "audio:$group:$index"
                    audioTracks[id] = trackGroup.mediaTrackGroup to index
                    // Audio uses its label, else its language named in the UI language (for
                    // example "fr" shown as "French" for "en"), else "Audio n", numbered by the
                    // audio choices so far.
                    val label = format.label ?: format.language?.let {
                        Locale.forLanguageTag(it)
                            .getDisplayLanguage(Locale.forLanguageTag(language))
                            .takeIf(String::isNotBlank)
                    } ?: "Audio ${audios.size + 1}"
                    audios += WatchChoice(id, label)
                    if (trackGroup.isTrackSelected(index)) selectedAudio = id
                }
            }
        }
        val source = mutable.value.source
        val variants = source?.variants.orEmpty()
        val resolvedVariants = variants.filter { it.available(System.currentTimeMillis() / 1000) }
        // With more than one variant available now, the quality choices are the variants.
        // Otherwise they are the video tracks deduplicated by label, so two 720p tracks give one
        // entry with the first id. quality branches on the same count.
        val qualityOptions = if (resolvedVariants.size > 1) {
            resolvedVariants.map { WatchChoice(it.id, it.label) }
        } else {
            videos.distinctBy(WatchChoice::label)
        }
        mutable.update {
            it.copy(
                qualities = qualityOptions,
                subtitles = captions,
                selectedSubtitle = selectedCaption,
                audios = audios,
                selectedAudio = selectedAudio,
            )
        }
    }

    // Remembers variant failures for the current player. It is reset in buildPlayer and when the
    // user picks a variant in quality.
    private val variantFailover = VariantFailover()

    // Checks run in order. A catalog source the router no longer accepts is denied once. Then a
    // renewal may be requested. Then a variant that has expired on its own is swapped. Then an
    // expired grant is reported. Finally player status is copied into state and progress is saved.
    private fun publish() {
        val instance = player ?: return
        val source = mutable.value.source
        val nowSeconds = System.currentTimeMillis() / 1000
        if (source != null && !source.originalDemo && router.canRenew(source) && !router.isCurrent(source)) {
            if (mutable.value.error != WatchError.DENIED) denyRenewal(ProviderIssue.DENIED)
            return
        }
        // Renewal is considered only for non-demo foreground sources that have not ended and show
        // no error, or a retryable NETWORK or EXPIRED one. requestRenewal and the schedule decide
        // whether one is due.
        if (source != null && !usingDemo && foreground && router.canRenew(source) && !mutable.value.ended &&
            (mutable.value.error == null || mutable.value.error in setOf(WatchError.NETWORK, WatchError.EXPIRED))
        ) {
            requestRenewal()
        }
        // While the grant is valid, an active variant that is no longer available switches to the
        // next variant. If there is none, playback pauses with EXPIRED.
        if (source != null && source.expiresAtSeconds > nowSeconds) {
            val active = source.variants.firstOrNull { it.id == activeVariantId }
            if (active != null && !active.available(nowSeconds) && mutable.value.error == null) {
                val nextVariant = variantFailover.next(
                    source,
                    activeVariantId,
                    ProviderIssue.EXPIRED,
                    nowSeconds,
                )
                if (nextVariant != null) {
                    mutable.update { it.copy(buffering = true, error = null, selectedQuality = nextVariant.id, renderedFrame = false, sourceSwitches = it.sourceSwitches + 1) }
                    loadVariant(nextVariant, instance.currentPosition.coerceAtLeast(0L), instance.playWhenReady)
                    return
                } else {
                    instance.pause()
                    mutable.update { it.copy(error = WatchError.EXPIRED) }
                }
            }
        }
        // Once the grant has expired, this is reported once. It shows NETWORK if the last renewal
        // failed for network reasons and EXPIRED otherwise, and it does not override a DENIED or
        // PROVIDER error.
        if (mutable.value.source?.expiresAtSeconds?.let { it <= System.currentTimeMillis() / 1000 } == true &&
            !grantExpiredReported && mutable.value.error !in setOf(WatchError.DENIED, WatchError.PROVIDER)
        ) {
            grantExpiredReported = true
            // The play intent is recorded before pausing, so a later successful renewal resumes as
            // before.
            if (resumeAfterRenewal == null) resumeAfterRenewal = instance.playWhenReady
            mutable.update {
                it.copy(
                    error = if (lastRenewalIssue == ProviderIssue.NETWORK) WatchError.NETWORK else WatchError.EXPIRED,
                )
            }
            instance.pause()
            diagnostic("grant_expired")
        }
        // True only on the transition into the ended state, so the end is force-saved once.
        val ended = instance.playbackState == Player.STATE_ENDED && !mutable.value.ended
        // Reaching the end makes saved progress record the full duration as watched.
        if (instance.playbackState == Player.STATE_ENDED) markedWatched = true
        mutable.update {
            it.copy(
                playing = instance.isPlaying,
                buffering = instance.playbackState == Player.STATE_BUFFERING,
                ended = instance.playbackState == Player.STATE_ENDED,
                positionMs = instance.currentPosition.coerceAtLeast(0L),
                durationMs = instance.duration.takeIf { duration -> duration != C.TIME_UNSET && duration > 0L } ?: 0L,
                markedWatched = markedWatched,
            )
        }
        saveProgress(force = ended)
    }

    // Pausing cancels a pending renewal resume, so a renewal that finishes later stays paused. For
    // a catalog source with an expired grant or a failed renewal, play instead forces a renewal
    // that resumes on success.
    fun togglePlaying() {
        val instance = player ?: return
        if (instance.playWhenReady) {
            if (resumeAfterRenewal != null) resumeAfterRenewal = false
            instance.pause()
            saveProgress(force = true)
        } else {
            val source = mutable.value.source
            if (source != null && !source.originalDemo && (source.expiresAtSeconds <= System.currentTimeMillis() / 1000 || lastRenewalIssue != null)) {
                resumeAfterRenewal = true
                renewalSchedule.networkRecovered(System.currentTimeMillis() / 1000)
                requestRenewal(force = true)
                return
            }
            // Replaying after the end starts from 0 and clears the watched flag.
            if (instance.playbackState == Player.STATE_ENDED) {
                markedWatched = false
                instance.seekTo(0)
            }
            if (instance.isPlaying) instance.pause() else instance.play()
            saveProgress(force = true)
        }
    }

    // The target is clamped to the range from 0 to the published duration. With an unknown
    // duration (0) every seek goes to 0. Media that is not seekable is left alone.
    fun seekTo(position: Long) {
        val instance = player ?: return
        if (instance.isCurrentMediaItemSeekable) {
            instance.seekTo(position.coerceIn(0L, mutable.value.durationMs.coerceAtLeast(0L)))
            saveProgress(force = true)
        }
    }

    // Skips from the last published position, which can lag the player by up to one ticker
    // interval.
    fun skip(milliseconds: Long) = seekTo(mutable.value.positionMs + milliseconds)

    // An expired grant pauses playback with EXPIRED instead of switching. Ids that match no
    // variant available now are ignored.
    fun selectSource(id: String) {
        val source = mutable.value.source
        if (source != null) {
            val nowSeconds = System.currentTimeMillis() / 1000
            if (source.expiresAtSeconds <= nowSeconds) {
                player?.pause()
                mutable.update { it.copy(error = WatchError.EXPIRED) }
                return
            }
            if (source.variants.any { it.id == id && it.available(nowSeconds) }) quality(id)
        }
    }

    // With more than one variant available now, the id is a variant id ("auto" picks the first
    // available) and loadVariant replaces the item. Otherwise the id is a video track id and video
    // selection is constrained on the same item. A 1280x720 track caps the size at 1280x720 with
    // the highest bitrate forced, and a track without a height gets an explicit override.
    fun quality(id: String) {
        val instance = player ?: return
        val source = mutable.value.source ?: return
        val nowSeconds = System.currentTimeMillis() / 1000
        if (source.variants.count { it.available(nowSeconds) } > 1) {
            val variant = if (id == "auto") {
                source.variants.firstOrNull { it.available(nowSeconds) }
            } else {
                source.variants.firstOrNull { it.id == id && it.available(nowSeconds) }
            } ?: return
            variantFailover.reset()
            loadVariant(variant, instance.currentPosition, instance.playWhenReady)
        } else {
            val item = instance.currentMediaItem ?: return
            val position = instance.currentPosition
            val shouldPlay = instance.playWhenReady
            val parameters = instance.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .clearVideoSizeConstraints()
                .setForceHighestSupportedBitrate(false)
            if (id != "auto") {
                val (group, index) = videoTracks[id] ?: return
                val format = group.getFormat(index)
                if (format.height > 0) {
                    parameters
                        .setMaxVideoSize(format.width.takeIf { it > 0 } ?: Int.MAX_VALUE, format.height)
                        .setForceHighestSupportedBitrate(true)
                } else {
                    parameters.setOverrideForType(TrackSelectionOverride(group, index))
                }
            }
            instance.trackSelectionParameters = parameters.build()
            // Setting the same item again at the current position and preparing it makes the new
            // video constraints take effect.
            instance.setMediaItem(item, position)
            instance.prepare()
            instance.playWhenReady = shouldPlay
        }
        // The selected quality is set to the id as given, including "auto".
        mutable.update { it.copy(selectedQuality = id) }
    }

    // "off" disables text. "auto" prefers the UI language. A track id overrides text selection
    // with that track and stores its language as the preference, or "auto" when the track has
    // none. Unknown ids change nothing, and the preference is saved to history.
    fun subtitles(id: String) {
        val instance = player ?: return
        val parameters = instance.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, id == "off")
        if (id == "off") {
            subtitleLanguage = null
            subtitlePreference = "off"
        } else if (id == "auto") {
            subtitlePreference = "auto"
            subtitleLanguage = language
            parameters.setPreferredTextLanguage(subtitleLanguage)
        } else {
            val (group, index) = textTracks[id] ?: return
            val format = group.getFormat(index)
            subtitleLanguage = format.language
            subtitlePreference = format.language ?: "auto"
            parameters.setPreferredTextLanguage(format.language)
                .setOverrideForType(TrackSelectionOverride(group, index))
        }
        instance.trackSelectionParameters = parameters.build()
        mutable.update { it.copy(selectedSubtitle = id) }
        history?.subtitles(subtitlePreference)
    }

    // "auto" clears the audio override and the preferred language. A track id overrides with that
    // track and prefers its language. Unknown ids change nothing, and the chosen language (null
    // for auto) is saved to history.
    fun audio(id: String) {
        val instance = player ?: return
        val parameters = instance.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        val language = if (id == "auto") {
            null
        } else {
            val (group, index) = audioTracks[id] ?: return
            val trackLanguage = group.getFormat(index).language
            parameters.setOverrideForType(TrackSelectionOverride(group, index))
            trackLanguage
        }
        parameters.setPreferredAudioLanguage(language)
        instance.trackSelectionParameters = parameters.build()
        mutable.update { it.copy(selectedAudio = id) }
        history?.audioLanguage(language)
    }

    // Only demos can switch format. The new format re-resolves at the current position and play
    // intent.
    fun demoFormat(kind: StreamKind) {
        if (!usingDemo) return
        val position = player?.currentPosition
        val shouldPlay = player?.playWhenReady ?: true
        currentContext = currentContext.copy(demoFormat = kind)
        resolve(position, shouldPlay)
    }

    // Re-resolves the current context, keeping the position and play intent when a player exists.
    fun retry() {
        val position = player?.currentPosition
        val shouldPlay = player?.playWhenReady ?: true
        resolve(position, shouldPlay)
    }

    fun fullscreen(value: Boolean) {
        mutable.update { it.copy(fullscreen = value) }
    }

    // The resume intent is captured only on the transition to background, so repeated calls keep
    // the first value. A pending renewal decision wins over the player's intent.
    fun background() {
        if (foreground) resumeAfterBackground = resumeAfterRenewal ?: player?.playWhenReady ?: false
        foreground = false
        player?.pause()
        saveProgress(force = true)
    }

    // After an embed, returning to foreground re-resolves at the embedded position. For a
    // renewable catalog source, a return from background forces a renewal that carries the resume
    // intent. While already in foreground, an expired grant or a network renewal failure also
    // forces a renewal, and otherwise a pending resume plays if no error is shown.
    fun foreground() {
        val wasForeground = foreground
        foreground = true
        if (!wasForeground && nativeReleasedForEmbed) {
            nativeReleasedForEmbed = false
            val position = embeddedPosition ?: mutable.value.positionMs
            embeddedPosition = null
            val shouldPlay = resumeAfterBackground
            resumeAfterBackground = false
            resolve(position, shouldPlay)
            return
        }
        val source = mutable.value.source ?: return
        if (!source.originalDemo && router.canRenew(source)) {
            if (!wasForeground) {
                resumeAfterRenewal = resumeAfterBackground
                player?.pause()
                renewalSchedule.networkRecovered(System.currentTimeMillis() / 1000)
                requestRenewal(force = true)
                resumeAfterBackground = false
                return
            }
            if (source.expiresAtSeconds <= System.currentTimeMillis() / 1000 || lastRenewalIssue == ProviderIssue.NETWORK) {
                resumeAfterRenewal = resumeAfterBackground
                renewalSchedule.networkRecovered(System.currentTimeMillis() / 1000)
                requestRenewal(force = true)
            } else if (resumeAfterBackground && mutable.value.error == null) {
                player?.play()
            }
        }
        resumeAfterBackground = false
    }

    // Retries a renewal only when the last one failed for network reasons and the screen is in
    // foreground.
    fun networkAvailable() {
        if (lastRenewalIssue == ProviderIssue.NETWORK && foreground) {
            renewalSchedule.networkRecovered(System.currentTimeMillis() / 1000)
            requestRenewal(force = true)
        }
    }

    // Uses the bound entry, or builds one from the context title when there is a catalog identity.
    // The player pauses and seeks to its end. History records position 0 and a duration capped at
    // MAX_DURATION, with the player's duration preferred over the entry's.
    fun markWatched() {
        val entry = boundEntry ?: currentContext.title?.takeIf { currentContext.identity != null }?.let {
            WatchHistoryEntry(
                title = it.historySnapshot(),
                season = currentContext.season,
                episode = currentContext.episode,
                seasons = currentContext.seasons,
            )
        } ?: return
        markedWatched = true
        player?.apply {
            pause()
            if (duration > 0) seekTo(duration)
        }
        history?.markWatched(
            entry.copy(
                positionMs = 0,
                durationMs = player?.duration?.takeIf { it > 0 && it != C.TIME_UNSET }
                    ?: entry.durationMs,
            ).let { it.copy(durationMs = it.durationMs.coerceAtMost(WatchHistoryEntry.MAX_DURATION)) },
        )
        mutable.update { it.copy(markedWatched = true) }
    }

    // The continuation is cleared before it is invoked, because it may call requireOffers again
    // and store a new locker and continuation.
    fun completeLocker() {
        lockerState.value?.cancelPending()
        lockerState.value = null
        val next = afterLocker
        afterLocker = null
        next?.invoke()
    }

    // Cancels the locker and the requests, releases the player and returns the state to its
    // defaults. Clearing the session makes the next open resolve again.
    fun close() {
        lockerState.value?.cancelPending()
        lockerState.value = null
        afterLocker = null
        request?.cancel()
        serverRequest?.cancel()
        session = ""
        nativeReleasedForEmbed = false
        embeddedPosition = null
        releasePlayer()
        mutable.value = WatchState()
    }

    // The renewal generation is bumped and the renewal cancelled first, so an in-flight result is
    // discarded. Progress is saved before the player is released, since saveProgress reads the
    // player. The bound entry and track maps are cleared with it.
    private fun releasePlayer() {
        renewalGeneration++
        renewal?.cancel()
        renewal = null
        renewalSchedule.reset()
        authorization = null
        resumeAfterRenewal = null
        lastRenewalIssue = null
        grantExpiredReported = false
        saveProgress(force = true)
        ticker?.cancel()
        ticker = null
        player?.let { instance ->
            playerListener?.let(instance::removeListener)
            instance.release()
        }
        playerListener = null
        player = null
        boundEntry = null
        videoTracks.clear()
        textTracks.clear()
        audioTracks.clear()
    }

    // Releases the player when the view model is destroyed.
    override fun onCleared() {
        releasePlayer()
    }

    // Demo entries are keyed by the first variant's format. A catalog entry is built only when the
    // context title matches the source's identity key. Otherwise the result is null and no
    // progress is recorded.
    private fun entry(source: PlaybackSource): WatchHistoryEntry? {
        if (source.originalDemo) {
            return WatchHistoryEntry(format = source.variants.first().kind)
        }
        val title = currentContext.title?.takeIf { it.key == source.catalogIdentity?.key } ?: return null
        return WatchHistoryEntry(
            title = title.historySnapshot(),
            season = currentContext.season,
            episode = currentContext.episode,
            seasons = currentContext.seasons,
        )
    }

    // Needs a player, an entry, a history repository, a known positive duration and a rendered
    // frame. Unforced saves happen only while playing and at most every 5000 ms. For example,
    // calls 3000 ms and then 6000 ms after a save write only the second.
    private fun saveProgress(force: Boolean = false) {
        val instance = player ?: return
        val entry = boundEntry ?: return
        val repository = history ?: return
        val duration = instance.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: return
        if (!mutable.value.renderedFrame || !force && !instance.isPlaying) return
        val now = SystemClock.elapsedRealtime()
        if (!force && now - checkpointAt < 5_000) return
        checkpointAt = now
        // A duration above MAX_DURATION is stored as MAX_DURATION, and the position is clamped
        // into the range from 0 to that value.
        val capped = duration.coerceAtMost(WatchHistoryEntry.MAX_DURATION)
        repository.record(
            entry.copy(
                positionMs = if (markedWatched) {
                    capped
                } else {
                    instance.currentPosition.coerceIn(0L, capped)
                },
                durationMs = capped,
                watched = markedWatched,
                updatedAt = System.currentTimeMillis(),
                format = mutable.value.source?.variants?.firstOrNull { it.id == activeVariantId }?.kind
                    ?: entry.format,
            ),
        )
    }
}
