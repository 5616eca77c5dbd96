/*
 * Hosts an embedded web player. Launch extras become a playback identity, a registered provider
 * resolves it into a result, and the Compose screen shows either a guarded web view or a status
 * message for that result. A generation counter ties every asynchronous step (resolution, refresh,
 * view callbacks) to one load, so anything started by an older load is dropped once load, onStop
 * or finish bumps it. While a ready descriptor is shown, a once-a-second timer re-checks
 * authorization and, for owned video, renews the descriptor shortly before expiry, while a
 * 1.5-second poll reports playback progress. The companion registers the provider under a launch
 * key that the activity reads back.
 */
package com.example.hitv.ui.embed

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.example.hitv.R
import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.embed.EmbedDescriptor
import com.example.hitv.data.embed.EmbedProvider
import com.example.hitv.data.embed.EmbedResult
import com.example.hitv.data.embed.VidSrcEmbedUrls
import com.example.hitv.data.playback.CatalogPlaybackId
import com.example.hitv.data.playback.WatchServer
import com.example.hitv.data.settings.AndroidSettingsStorage
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.ui.theme.HitvTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

public class EmbedPlayerActivity : ComponentActivity() {
    /**
     * Main-thread handler that drives the expire and ownedPoll timers; clearView removes both
     * callbacks from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Job of the resolution started by load; cancelled by the next load, by onStop and by finish.
     */
    private var request: Job? = null
    /**
     * Black overlay added to the decor view while a page video is fullscreen; non-null means
     * fullscreen is showing, and showFullscreen then refuses another request.
     */
    private var fullOverlay: FrameLayout? = null
    private var fullCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Orientation captured in onCreate and restored when fullscreen ends, because fullscreen
     * forces sensor landscape.
     */
    private var normalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * Job that re-resolves the descriptor ahead of expiry; expire starts a new one only when this
     * one is not active, so at most one runs at a time.
     */
    private var refresh: Job? = null
    /**
     * Expiry second for which a refresh was already started, so each deadline triggers one refresh
     * even though expire ticks every second.
     */
    private var refreshedDeadline = 0L
    /**
     * Provider looked up from the launch key in configured mode; used for resolving, refreshing,
     * currency checks and the view's media client.
     */
    private var activeProvider: EmbedProvider? = null
    /**
     * Last known playback position in milliseconds, seeded from the launch record and passed to
     * each newly created view as its start position, so a reload resumes where playback was.
     */
    private var ownedPosition = 0L
    /**
     * Frame count from the latest snapshot; a position is only taken once this is above zero.
     */
    var ownedRenderedFrames = 0L
        private set

    /**
     * Every 1500 ms, takes a snapshot of the owned video and forwards position, duration and
     * paused state to the launch record. It reschedules itself only while the current view's
     * descriptor has owned video, so with no view or no owned video it stops by itself.
     */
    private val ownedPoll = object : Runnable {
        override fun run() {
            currentWebView?.ownedSnapshot { position, duration, paused, frames ->
                ownedRenderedFrames = frames
                val key = intent.getStringExtra(LAUNCH_EXTRA)
                // A snapshot taken before any frame has rendered cannot overwrite the saved resume
                // point or report progress.
                if (frames > 0) {
                    ownedPosition = position
                    EmbedLaunches.progress(key, position, duration, paused)
                }
            }
            if (currentWebView?.descriptor?.ownedVideo != null) handler.postDelayed(this, 1500)
        }
    }

    /**
     * Runs every second while a ready result is shown. It first re-checks authorization and
     * switches to an error if it has lapsed; otherwise, for owned video within 45 seconds of
     * expiry, it starts one background re-resolve for that deadline. Example: expiresAtSeconds
     * 1000 and a clock of 956 leave 44 seconds, so a refresh launches and refreshedDeadline
     * becomes 1000; later ticks skip it until a renewed descriptor brings a new deadline.
     */
    private val expire = object : Runnable {
        override fun run() {
            // Returning without rescheduling ends the timer once the result is no longer Ready.
            val ready = result as? EmbedResult.Ready ?: return
            val descriptor = ready.descriptor
            if (!authorizationValid(descriptor)) {
                authorizationLost(descriptor)
                return
            }
            // Whole seconds left, measured against wall-clock time truncated to seconds.
            val seconds = descriptor.expiresAtSeconds - System.currentTimeMillis() / 1000L
            if (descriptor.ownedVideo != null && seconds <= 45 && refreshedDeadline != descriptor.expiresAtSeconds &&
                refresh?.isActive != true
            ) {
                refreshedDeadline = descriptor.expiresAtSeconds
                refresh = lifecycleScope.launch {
                    val identity = routedIdentity ?: return@launch
                    // Captured so a refresh that finishes after a reload or stop is dropped
                    // instead of replacing newer state.
                    val launchGeneration = generation
                    // A missing provider or a null resolution both count as Denied.
                    val refreshed = activeProvider?.resolve(identity) ?: EmbedResult.Denied
                    if (launchGeneration != generation) return@launch
                    val current = refreshed as? EmbedResult.Ready
                    if (
                        current?.descriptor?.url == descriptor.url &&
                        current.descriptor.resourceOrigins == descriptor.resourceOrigins &&
                        current.descriptor.ownedVideo == descriptor.ownedVideo
                    ) {
                        // Same document and media: keep the current view and only take the renewed descriptor.
                        result = current
                    } else if (current != null) {
                        // A ready result with a different URL, origins or media needs a new view,
                        // so the whole load is redone, which also restarts the timers.
                        load()
                    } else {
                        // A failed refresh replaces the player with the matching error text.
                        showError(refreshed)
                    }
                }
            }
            // Reached on every tick that did not return early, including the tick that just
            // launched a refresh.
            handler.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The settings storage wraps the base context before it is attached, so resources such as
        // the strings below resolve through the returned context.
        super.attachBaseContext(AndroidSettingsStorage.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Saved before any fullscreen change so hideFullscreen can restore it.
        normalOrientation = requestedOrientation
        // Resume point read once per activity instance from the launch record; later values come
        // from ownedPoll.
        ownedPosition = EmbedLaunches.position(intent.getStringExtra(LAUNCH_EXTRA))
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        setContent {
            HitvTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Back first leaves fullscreen and only finishes when no fullscreen view is
                    // up; the top back button behaves the same way.
                    BackHandler { if (fullscreenActive) hideFullscreen() else finish() }
                    Column(Modifier.fillMaxSize().safeDrawingPadding().testTag("embed_screen")) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(
                                onClick = { if (fullscreenActive) hideFullscreen() else finish() },
                                Modifier.testTag("embed_back"),
                                content = `ComposableSingletons$EmbedPlayerActivityKt`.backButtonContent,
                            )
                            // Retry runs a full load, which bumps the generation and discards any
                            // view and pending work.
                            TextButton(onClick = { load() }, Modifier.testTag("embed_retry"), content = `ComposableSingletons$EmbedPlayerActivityKt`.retryButtonContent)
                        }
                        Text(
                            text = stringResource(R.string.embed_title),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // Extras are cut for display, the label to 100 characters and the title to
                        // 240, the same limits used when the intent was built.
                        intent.getStringExtra(SERVER_LABEL_EXTRA)?.take(100)?.let { label ->
                            Text(
                                label,
                                Modifier.padding(horizontal = 16.dp),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        intent.getStringExtra(TITLE_EXTRA)?.take(240)?.let { title ->
                            Text(
                                title,
                                Modifier.padding(horizontal = 16.dp),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // Both demo modes show a credit line, even though their load always ends
                        // as Denied.
                        if (intent.getStringExtra(MODE_EXTRA) in setOf(DEMO_MODE, ROUTING_DEMO_MODE)) {
                            Text(
                                text = stringResource(R.string.embed_demo_credit),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (intent.getStringExtra(MODE_EXTRA) == ROUTING_DEMO_MODE) {
                            // A missing season or episode is shown as 0.
                            routedIdentity?.let { identity ->
                                Text(
                                    text = stringResource(
                                        R.string.embed_routing_context,
                                        identity.key.contentId,
                                        identity.season ?: 0,
                                        identity.episode ?: 0,
                                    ),
                                    modifier = Modifier.padding(horizontal = 16.dp).testTag("embed_routing_identity"),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        (result as? EmbedResult.Ready)?.takeIf { it.descriptor.ownedVideo != null }?.let {
                            Text(
                                text = stringResource(R.string.server_owned_credit),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The progress bar shows while resolving (result null) and while a ready
                        // page has not yet reported loaded.
                        if (result == null || (result is EmbedResult.Ready && !pageLoaded)) {
                            LinearProgressIndicator(Modifier.fillMaxWidth().testTag("embed_loading"))
                        }
                        if (blockedLink) {
                            Text(
                                text = stringResource(R.string.embed_blocked_link),
                                modifier = Modifier.padding(16.dp).testTag("embed_blocked"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (result is EmbedResult.Ready && pageLoaded) {
                            Text(
                                text = stringResource(R.string.embed_document_ready),
                                modifier = Modifier.padding(horizontal = 16.dp).testTag("embed_document_ready"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        when (val value = result) {
                            is EmbedResult.Ready -> {
                                // key(generation) makes each load create a new AndroidView, so the
                                // factory runs again and the old view is disposed through
                                // onRelease.
                                val currentGeneration = generation
                                key(currentGeneration) {
                                    // The view's authorizationValid check compares the current
                                    // result's URL and origins with the ones this view was built
                                    // for. A view therefore survives a descriptor renewal only
                                    // when the renewal keeps the same document and the current
                                    // descriptor is still valid.
                                    AndroidView(
                                        factory = { context ->
                                            trace("view_created generation=$currentGeneration")
                                            GuardedEmbedView(
                                                context = context,
                                                descriptor = value.descriptor,
                                                loaded = {
                                                    if (currentGeneration == generation) {
                                                        // Each callback compares its captured generation
                                                        // with the live one, so events from a view of an
                                                        // earlier load are ignored. Owned-video polling
                                                        // starts only once the page reports loaded.
                                                        pageLoaded = true
                                                        if (value.descriptor.ownedVideo != null) {
                                                            handler.post(ownedPoll)
                                                        }
                                                    }
                                                },
                                                failed = {
                                                    if (currentGeneration == generation) showError(EmbedResult.Failed)
                                                },
                                                blocked = {
                                                    if (currentGeneration == generation) blockedLink = true
                                                },
                                                authorizationValid = {
                                                    (result as? EmbedResult.Ready)?.descriptor?.let { current ->
                                                        current.url == value.descriptor.url &&
                                                            current.resourceOrigins == value.descriptor.resourceOrigins &&
                                                            authorizationValid(current)
                                                    } ?: false
                                                },
                                                authorizationLost = {
                                                    if (currentGeneration == generation) {
                                                        // Chooses Expired or Denied from the descriptor this
                                                        // view was created with.
                                                        authorizationLost(value.descriptor)
                                                    }
                                                },
                                                showFullscreen = { view, callback -> showFullscreen(view, callback) },
                                                hideFullscreen = { hideFullscreen() },
                                                client = activeProvider?.mediaClient(),
                                                initialPositionMs = ownedPosition,
                                            ).also {
                                                // Kept so the timers, lifecycle forwarding and
                                                // clearView can reach the live view; onStart also
                                                // checks it before reloading.
                                                currentWebView = it
                                                it.start()
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth().weight(1f).testTag("embed_webview"),
                                        onRelease = { view ->
                                            trace("view_released generation=$currentGeneration")
                                            view.dispose()
                                        },
                                    )
                                }
                            }
                            // Null means resolution is still running, and the progress bar above
                            // covers that state.
                            null -> Unit
                            else -> Text(
                                text = stringResource(
                                    when (value) {
                                        // Any other non-ready result, such as Failed, falls
                                        // through to the generic error text.
                                        EmbedResult.Disabled -> R.string.embed_disabled
                                        EmbedResult.Denied -> R.string.embed_denied
                                        EmbedResult.SignInRequired -> R.string.embed_sign_in
                                        EmbedResult.Unavailable -> R.string.embed_unavailable
                                        EmbedResult.Expired -> R.string.embed_expired
                                        else -> R.string.embed_error
                                    },
                                ),
                                modifier = Modifier.padding(20.dp).testTag("embed_error"),
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Loads only when no view exists. Because onStop clears the view, coming back from the
        // background always resolves again from scratch.
        if (currentWebView == null) load()
    }

    /**
     * Starts a fresh resolution: it cancels the previous request, tears down the view, bumps the
     * generation and resets the screen state before launching. The result is kept only if no other
     * load, stop or finish has bumped the generation in the meantime. Only configured mode can
     * reach Ready; both demo modes give Denied, and a missing or unknown mode gives Disabled.
     */
    internal fun load() {
        trace("load generation=$generation")
        request?.cancel()
        clearView()
        generation += 1
        pageLoaded = false
        blockedLink = false
        result = null
        activeProvider = null
        // The identity is read from the intent again on every load.
        routedIdentity = identityFromIntent()
        val currentGeneration = generation
        request = lifecycleScope.launch {
            val value: EmbedResult = when {
                intent.getStringExtra(MODE_EXTRA) == DEMO_MODE -> EmbedResult.Denied
                intent.getStringExtra(MODE_EXTRA) == ROUTING_DEMO_MODE -> EmbedResult.Denied
                intent.getStringExtra(MODE_EXTRA) == CONFIGURED_MODE -> {
                    // An unknown or missing launch key yields no provider, which becomes Denied
                    // below.
                    activeProvider = EmbedLaunches.get(intent.getStringExtra(LAUNCH_EXTRA))
                    val identity = routedIdentity
                    val provider = activeProvider
                    if (identity == null || provider == null) {
                        EmbedResult.Denied
                    } else {
                        provider.resolve(identity) ?: EmbedResult.Denied
                    }
                }
                else -> EmbedResult.Disabled
            }
            if (currentGeneration != generation) return@launch
            trace("resolved generation=$currentGeneration ready=${value is EmbedResult.Ready}")
            result = value
            // The expiry timer is not started for descriptors flagged originalDemo, which
            // authorizationValid treats as always valid.
            if (value is EmbedResult.Ready && !value.descriptor.originalDemo) {
                handler.post(expire)
            }
        }
    }

    /**
     * Replaces whatever is shown with an error. It leaves the generation unchanged, so only load,
     * onStop and finish invalidate pending work.
     */
    internal fun showError(value: EmbedResult) {
        trace("show_error generation=$generation")
        clearView()
        result = value
        pageLoaded = false
    }

    /**
     * Releases everything tied to the current view: both timers, the refresh job, any fullscreen
     * overlay and the view itself. Each step accepts already-cleared state, so it can be called
     * again with nothing shown.
     */
    private fun clearView() {
        trace("clear_view generation=$generation")
        handler.removeCallbacks(expire)
        handler.removeCallbacks(ownedPoll)
        refresh?.cancel()
        refresh = null
        hideFullscreen()
        currentWebView?.dispose()
        currentWebView = null
    }

    /**
     * Called when the page asks for a fullscreen view. A second request while one is showing is
     * refused by reporting it hidden at once. Otherwise the view is placed on a black overlay
     * covering the whole decor view, landscape is forced and the system bars are hidden.
     */
    private fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (fullOverlay != null) {
            callback.onCustomViewHidden()
            return
        }
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        fullCallback = callback
        fullOverlay = overlay
        fullscreenActive = true
        (window.decorView as android.view.ViewGroup).addView(
            overlay,
            android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            ),
        )
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun hideFullscreen() {
        // Undoes showFullscreen step by step. The fields are cleared first, so a nested call made
        // from the callback returns here early, and the page is told it is hidden last.
        val overlay = fullOverlay ?: return
        fullOverlay = null
        val callback = fullCallback
        fullCallback = null
        (overlay.parent as? android.view.ViewGroup)?.removeView(overlay)
        overlay.removeAllViews()
        fullscreenActive = false
        requestedOrientation = normalOrientation
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        callback?.onCustomViewHidden()
    }

    /**
     * Valid when flagged originalDemo, or when not expired and the active provider still reports
     * it current; with no provider the descriptor counts as invalid.
     */
    private fun authorizationValid(descriptor: EmbedDescriptor): Boolean =
        descriptor.originalDemo || (!grantExpired(descriptor) && activeProvider?.isCurrent(descriptor) == true)

    private fun authorizationLost(descriptor: EmbedDescriptor) =
        showError(if (grantExpired(descriptor)) EmbedResult.Expired else EmbedResult.Denied)

    /**
     * Expired if the wall-clock deadline has passed or, when present, the elapsed-realtime
     * deadline has. The second one counts time since boot, so changes to the device clock do not
     * affect it.
     */
    private fun grantExpired(descriptor: EmbedDescriptor): Boolean =
        descriptor.expiresAtSeconds <= System.currentTimeMillis() / 1000L ||
            descriptor.expiresElapsedRealtimeMillis?.let { it <= SystemClock.elapsedRealtime() } == true

    /**
     * A missing type or id, or an unknown type name, throws inside runCatching and yields null.
     * Season and episode use -1 as the absent marker, so an extra of exactly -1 reads as absent.
     * Outside configured mode the identity must also pass validIdentity.
     */
    private fun identityFromIntent(): CatalogPlaybackId? =
        runCatching {
            val key = MediaKey(MediaType.valueOf(intent.getStringExtra(MEDIA_TYPE_EXTRA)!!), intent.getStringExtra(TMDB_ID_EXTRA)!!)
            val season = intent.getIntExtra(SEASON_EXTRA, -1).takeIf { it != -1 }
            val episode = intent.getIntExtra(EPISODE_EXTRA, -1).takeIf { it != -1 }
            CatalogPlaybackId(key, season, episode)
        }.getOrNull()?.takeIf {
            intent.getStringExtra(MODE_EXTRA) == CONFIGURED_MODE || VidSrcEmbedUrls.validIdentity(it)
        }

    val requestedEmbedUrl: String?
        get() = routedIdentity?.let(VidSrcEmbedUrls::forIdentity)

    override fun finish() {
        request?.cancel()
        // The generation is bumped before clearing, so any in-flight resolution or refresh result
        // is discarded.
        generation += 1
        clearView()
        result = null
        super.finish()
    }

    override fun onPause() {
        // Pause and resume are only forwarded to a live view; with none, they do nothing extra.
        currentWebView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        currentWebView?.onResume()
    }

    /**
     * Tears down the same way finish does, so no page keeps running in the background and the next
     * onStart resolves again.
     */
    override fun onStop() {
        request?.cancel()
        generation += 1
        clearView()
        result = null
        super.onStop()
    }

    override fun onDestroy() {
        clearView()
        // The launch record is removed only when the activity is finishing, so a recreated
        // activity can still read it.
        if (isFinishing) EmbedLaunches.remove(intent.getStringExtra(LAUNCH_EXTRA))
        super.onDestroy()
    }

    private fun trace(event: String) = Unit

    /**
     * Compose state: a change recomposes the screen, and the key block above then creates a new
     * view.
     */
    internal var generation by mutableIntStateOf(0)
        private set
    private var pageLoaded by mutableStateOf(false)
    private var blockedLink by mutableStateOf(false)
    var fullscreenActive by mutableStateOf(false)
        private set
    /**
     * Set by each load; read by the refresh and by the routing text.
     */
    var routedIdentity by mutableStateOf<CatalogPlaybackId?>(null)
        private set
    /**
     * Null while resolving; selects which branch the screen shows.
     */
    private var result by mutableStateOf<EmbedResult?>(null)
    var currentWebView: GuardedEmbedView? = null
        private set

    public companion object {
        private const val MODE_EXTRA = "mode"
        private const val MEDIA_TYPE_EXTRA = "mediaType"
        private const val TMDB_ID_EXTRA = "tmdbId"
        private const val SEASON_EXTRA = "season"
        private const val EPISODE_EXTRA = "episode"
        private const val SERVER_ID_EXTRA = "serverId"
        private const val SERVER_LABEL_EXTRA = "serverLabel"
        private const val LAUNCH_EXTRA = "launch"
        private const val TITLE_EXTRA = "title"
        private const val CONFIGURED_MODE = "configured-server"
        private const val DEMO_MODE = "original-demo"
        private const val ROUTING_DEMO_MODE = "routing-demo"

        /**
         * Registers the provider, a clamped start position and the progress callback, then
         * launches in configured mode with the returned key. The position is clamped to 0..96
         * hours: -5 becomes 0, and 400,000,000 becomes 345,600,000. If registration returns null,
         * nothing is launched.
         */
        public fun openProvider(
            context: Context,
            identity: CatalogPlaybackId,
            server: String,
            label: String,
            provider: EmbedProvider,
            title: String?,
            positionMs: Long = 0,
            progress: ((Long, Long, Boolean) -> Unit)? = null,
        ) {
            // An invalid server id throws before anything is registered.
            require(WatchServer.validId(server))
            val launch =
                EmbedLaunches.put(provider, positionMs.coerceIn(0, 96 * 60 * 60 * 1_000L), progress) ?: return
            try {
                context.startActivity(
                    routeIntent(context, identity, title)
                        .putExtra(MODE_EXTRA, CONFIGURED_MODE)
                        .putExtra(SERVER_ID_EXTRA, server)
                        .putExtra(SERVER_LABEL_EXTRA, label.take(100))
                        .putExtra(LAUNCH_EXTRA, launch),
                )
            } catch (error: Exception) {
                // Removes the record so a failed launch does not leave it registered, then
                // rethrows.
                EmbedLaunches.remove(launch)
                throw error
            }
        }

        /**
         * Carries only the mode, so load resolves it to Denied.
         */
        public fun demoIntent(context: Context): Intent =
            Intent(context, EmbedPlayerActivity::class.java).putExtra(MODE_EXTRA, DEMO_MODE)

        private fun routeIntent(context: Context, identity: CatalogPlaybackId, title: String?): Intent =
            Intent(context, EmbedPlayerActivity::class.java)
                .putExtra(MEDIA_TYPE_EXTRA, identity.key.mediaType.name)
                .putExtra(TMDB_ID_EXTRA, identity.key.contentId)
                .putExtra(TITLE_EXTRA, title?.take(240))
                .apply {
                    // Season and episode are added only when present, which matches the -1 default
                    // read back in identityFromIntent.
                    identity.season?.let { putExtra(SEASON_EXTRA, it) }
                    identity.episode?.let { putExtra(EPISODE_EXTRA, it) }
                }

        /** Routing demo launches are disabled; this always throws. */
        public fun routingDemoIntent(
            context: Context,
            identity: CatalogPlaybackId,
            title: String? = null,
        ): Intent {
            throw IllegalStateException("Check failed.")
        }

        /** Opens the embed screen for a valid identity; accounts, base and client are not used. */
        public fun open(
            context: Context,
            identity: CatalogPlaybackId,
            accounts: AccountRepository,
            base: String,
            client: OkHttpClient,
            title: String? = null,
        ) {
            // Invalid identities are ignored without a launch. No mode extra is set, so load in
            // the activity ends with Disabled for this intent.
            if (!VidSrcEmbedUrls.validIdentity(identity)) return
            context.startActivity(routeIntent(context, identity, title))
        }
    }
}
