/*
 * Renders the player screen for one watch context and turns each control into a call on the view
 * model or one of the caller's callbacks. The view model's state and locker flows are collected
 * here, and every emission recomposes the screen from them. Three effects tie playback to the
 * outside world: a lifecycle observer pauses and resumes playback, a default-network callback lets
 * a failed renewal run again, and a fullscreen effect changes the orientation and system bars and
 * later restores them. The private helpers build the error panel, the episode picker, the chip
 * rows and the server dialog, and playbackTime formats every time shown.
 */
package com.example.hitv.ui.watch

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.hitv.R
import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.playback.ServerMode
import com.example.hitv.data.playback.ServerStatus
import com.example.hitv.data.playback.StreamKind
import com.example.hitv.data.playback.WatchContext
import com.example.hitv.data.playback.WatchServer
import com.example.hitv.model.MediaType
import com.example.hitv.ui.monetization.OfferLockerScreen
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The player for one watch context. What it shows comes from the view model's state; leaving,
 * switching episodes and opening other screens are handed back to the caller. onWatched runs once
 * the view model reports the title watched, whether marked here or played to the end. Embed
 * servers from the server list go to onOpenEmbedServer with their id; native ones are resolved by
 * the view model. No control here opens onOpenQaPlayer; the app passes null for it.
 */
@Composable
fun WatchScreen(
    context: WatchContext,
    viewModel: WatchViewModel,
    onBack: () -> Unit,
    onWatched: () -> Unit,
    onOpenSource: () -> Unit,
    onOpenDiscovery: () -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectEpisode: (Episode) -> Unit,
    onStepEpisode: (Int) -> Unit,
    onOpenEmbed: (() -> Unit)?,
    onOpenQaPlayer: (() -> Unit)?,
    onOpenEmbedServer: (String) -> Unit,
) {
    // Every read of state below takes its value from the latest emission, so a new emission from
    // the view model recomposes whatever reads the changed field.
    val state by viewModel.state.collectAsState()
    // A non-null locker makes the last block draw OfferLockerScreen over everything else; null
    // means no locker is shown.
    val locker by viewModel.locker.collectAsState()
    val androidContext = LocalContext.current
    // The safe cast yields null when the composition's context is not an Activity. The fullscreen
    // effect then skips the orientation and bar changes, and the stop check below treats every
    // stop as a real one.
    val activity = androidContext as? Activity
    // rememberSaveable keeps the dialog open across the activity recreation that the landscape
    // turn for fullscreen can cause.
    var showServers by rememberSaveable { mutableStateOf(false) }
    // The slider follows the finger while dragging and seeks once, when the drag ends.
    var dragPosition by remember { mutableStateOf<Float?>(null) }

    // Playback pauses and saves when the screen stops, and resumes or renews when it starts again.
    // A stop for a configuration change, such as the turn to landscape for fullscreen, keeps playing.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both lifecycle and viewModel, so a new owner or view model disposes the old
    // observer before the new one is added.
    DisposableEffect(lifecycle, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activity?.isChangingConfigurations != true) viewModel.background()
            if (event == Lifecycle.Event.ON_START) viewModel.foreground()
        }
        // LifecycleRegistry replays the events up to the current state to a newly added observer.
        // Adding the observer while the screen is already started therefore delivers ON_START and
        // calls foreground() at once.
        lifecycle.addObserver(observer)
        // Returned as the effect's result, so its dispose runs when a key changes or the screen
        // leaves composition.
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // A network that becomes validated lets a renewal that failed offline run again.
    DisposableEffect(viewModel) {
        // The !! throws if the system returns no ConnectivityManager; the effect is keyed only on
        // viewModel, so registration happens once per view model.
        val manager = androidContext.getSystemService(ConnectivityManager::class.java)!!
        // Each registration gets a fresh BooleanRef and a Handler bound to the main looper, so no
        // flag carries over from an earlier registration.
        val callback = WatchNetworkCallback(Ref.BooleanRef(), Handler(Looper.getMainLooper()), viewModel)
        // runCatching swallows a failed registration, for example a missing network-state
        // permission. Playback still works, but there is no retry when the network comes back.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
        // The effect scope, the manager and the callback are handed over so the callback can be
        // dropped when the effect is disposed.
        NetworkCallbackDisposable(this, manager, callback)
    }
    // The effect restarts whenever markedWatched changes, so onWatched runs at first composition
    // if the flag is already true, and again after each false-to-true change.
    LaunchedEffect(state.markedWatched) {
        if (state.markedWatched) onWatched()
    }
    // BackHandler is registered only while fullscreen, so back leaves fullscreen first; outside
    // fullscreen, back falls through to outer handlers.
    if (state.fullscreen) {
        BackHandler { viewModel.fullscreen(false) }
        // Fullscreen turns to landscape and hides the system bars; leaving it restores both.
        DisposableEffect(activity) {
            if (activity != null) {
                // The orientation is saved only when none is stored yet, so a re-run after the
                // activity is recreated in landscape does not overwrite the saved orientation with
                // landscape.
                if (viewModel.originalOrientation == null) viewModel.originalOrientation = activity.requestedOrientation
                // SENSOR_LANDSCAPE lets either landscape side be used, following the device
                // sensor.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                    // With this behavior a swipe shows the bars for a moment and they hide again
                    // without leaving fullscreen.
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsetsCompat.Type.systemBars())
                }
            }
            // Built even when activity is null, so the effect always returns a result to dispose.
            RestoreSystemBarsDisposable(activity, viewModel)
        }
    }

    // In fullscreen the background is black and safeDrawingPadding is dropped, so the video can
    // reach the screen edges under the hidden bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (state.fullscreen) Color.Black else MaterialTheme.colorScheme.background)
            .then(if (state.fullscreen) Modifier else Modifier.safeDrawingPadding())
            .testTag("watch_screen"),
    ) {
        // The title bar is hidden in fullscreen, which leaves the back button and the server
        // button unreachable there.
        if (!state.fullscreen) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("watch_back"),
                    content = ComposableSingletonsWatchScreen.backIcon,
                )
                // Falls back to the demo name when there is no title or the title has no text.
                Text(
                    text = context.title?.title?.text ?: stringResource(R.string.watch_demo_name),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Servers are listed only for catalog titles.
                if (context.identity != null) {
                    // Only opens the dialog; the list itself is drawn from state in the
                    // showServers block at the end.
                    TextButton(onClick = { showServers = true }, modifier = Modifier.testTag("watch_servers")) {
                        Text(stringResource(R.string.server_button))
                    }
                }
            }
        }
        // In fullscreen the box takes all the height the other rows leave over; otherwise it keeps
        // a 16:9 frame at full width.
        Box(
            modifier = (if (state.fullscreen) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Read here so a rebuilt player is attached to the surface on the next recomposition.
            val player = viewModel.player
            // The SurfaceView is inflated once by factory. update runs after inflation and on
            // later recompositions, so a null player leaves the surface unattached until the view
            // model has one.
            AndroidView(
                factory = { LayoutInflater.from(it).inflate(R.layout.watch_player, null) as SurfaceView },
                modifier = Modifier.matchParentSize().testTag("watch_player"),
                update = { view -> player?.setVideoSurfaceView(view) },
            )
            // The caption overlay is drawn only for non-blank text; its background and padding sit
            // inside the outer padding so it floats above the bottom edge.
            if (state.captionText.isNotBlank()) {
                Text(
                    text = state.captionText,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("watch_caption"),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
            // Copied to a local so the when branch can smart-cast it to non-null for ErrorPanel.
            val error = state.error
            // Only the first matching branch is drawn. Resolving outranks an error, an error
            // outranks unavailable, and buffering shows only when none of the others apply. For
            // example, resolving and buffering both true show the loading column alone.
            when {
                state.resolving -> Column(
                    modifier = Modifier.testTag("watch_loading"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.watch_loading), color = Color.White)
                }
                error != null -> ErrorPanel(error, viewModel)
                // A TV title without an episode has no identity to resolve, so it asks for one.
                state.unavailable && context.title != null && context.identity == null -> Text(
                    text = stringResource(R.string.watch_select_episode),
                    modifier = Modifier.padding(20.dp).testTag("watch_select_episode"),
                    color = Color.White,
                )
                // Reached when playback is unavailable and the select-episode case above did not
                // match. It offers the demo through WatchScreenPlayDemo.
                state.unavailable -> Column(
                    modifier = Modifier.padding(20.dp).testTag("watch_unavailable"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        stringResource(R.string.watch_unavailable),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.watch_unavailable_body),
                        color = Color.White.copy(alpha = 0.8f),
                        textAlign = TextAlign.Center,
                    )
                    Button(
                        onClick = WatchScreenPlayDemo(viewModel),
                        modifier = Modifier.testTag("watch_try_demo"),
                        content = ComposableSingletonsWatchScreen.tryDemoButtonContent,
                    )
                }
                // Buffering shows a bare spinner with no text, over a surface that may still show
                // the last frame.
                state.buffering -> CircularProgressIndicator(Modifier.testTag("watch_buffering"))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 10 passed to both strings matches the 10_000 ms that the two buttons hand to
            // skip.
            val rewind = stringResource(R.string.watch_rewind_seconds, 10)
            val forward = stringResource(R.string.watch_forward_seconds, 10)
            // A negative amount asks the view model to move back; any bound at zero or at the
            // duration is left to skip.
            TextButton(
                onClick = { viewModel.skip(-10_000) },
                modifier = Modifier.testTag("watch_rewind").semantics { contentDescription = rewind },
                content = ComposableSingletonsWatchScreen.seekBackButtonContent,
            )
            // The icon and its description follow state.playing, so they change only when the view
            // model reports the new state.
            IconButton(onClick = viewModel::togglePlaying, modifier = Modifier.testTag("watch_play_pause")) {
                Icon(
                    painterResource(if (state.playing) R.drawable.watch_pause else R.drawable.watch_play),
                    contentDescription = stringResource(if (state.playing) R.string.watch_pause else R.string.watch_play),
                )
            }
            TextButton(
                onClick = { viewModel.skip(10_000) },
                modifier = Modifier.testTag("watch_forward").semantics { contentDescription = forward },
                content = ComposableSingletonsWatchScreen.seekForwardButtonContent,
            )
            // Both values go through playbackTime, for example 65000 and 3725000 ms show as "1:05
            // / 1:02:05".
            Text(
                "${playbackTime(state.positionMs)} / ${playbackTime(state.durationMs)}",
                modifier = Modifier.weight(1f).testTag("watch_time"),
                color = if (state.fullscreen) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Fullscreen swaps the icon for a text button; both call the same fullscreen method
            // with opposite values.
            if (state.fullscreen) {
                TextButton(
                    onClick = { viewModel.fullscreen(false) },
                    modifier = Modifier.testTag("watch_exit_fullscreen"),
                    content = ComposableSingletonsWatchScreen.exitFullscreenButtonContent,
                )
            } else {
                IconButton(onClick = { viewModel.fullscreen(true) }, modifier = Modifier.testTag("watch_fullscreen")) {
                    Icon(painterResource(R.drawable.watch_fullscreen), stringResource(R.string.watch_fullscreen))
                }
            }
        }
        // Resolved during composition because the semantics block below is not composable and
        // cannot call stringResource.
        val seekLabel = stringResource(R.string.watch_seek_position)
        val seekStatus = stringResource(
            R.string.watch_seek_status,
            playbackTime(state.positionMs),
            playbackTime(state.durationMs),
        )
        // During a drag, dragPosition overrides the reported position, so position updates from
        // playback do not make the thumb jump. On release the value is truncated to whole
        // milliseconds for seekTo and cleared. With durationMs 0 the range becomes 0..1 rather
        // than an empty 0..0, and the slider is disabled.
        Slider(
            value = dragPosition ?: state.positionMs.toFloat(),
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { viewModel.seekTo(it.toLong()) }
                dragPosition = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .testTag("watch_seek")
                .semantics {
                    // Describes what the slider is, while the state description below reads out
                    // the current position and duration.
                    contentDescription = seekLabel
                    stateDescription = seekStatus
                },
            enabled = state.durationMs > 0,
            valueRange = 0f..state.durationMs.coerceAtLeast(1L).toFloat(),
        )
        // The details column exists only outside fullscreen; weight(1f) gives it the height left
        // below the slider, and it scrolls when its content is taller.
        if (!state.fullscreen) {
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val title = context.title
                val source = state.source
                // A null title means demo playback, so instead of a source link it shows a notice,
                // the kind of sample and a way into the catalog.
                if (title == null) {
                    Text(stringResource(R.string.watch_demo_notice), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A source with an online session id is labelled as an online sample; any
                    // other source is labelled as the original demo.
                    source?.let {
                        Text(
                            stringResource(if (it.onlineSessionId != null) R.string.watch_online_sample else R.string.watch_original_demo),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    TextButton(onClick = onOpenDiscovery, modifier = Modifier.testTag("watch_open_discovery")) {
                        Text(stringResource(R.string.watch_from_catalog))
                    }
                } else {
                    // A catalog title links to its source page under the title's own text.
                    TextButton(onClick = onOpenSource, modifier = Modifier.testTag("watch_open_source")) {
                        Text(stringResource(R.string.watch_source, title.title.text))
                    }
                }
                // Credits appear for any resolved source, catalog or demo.
                source?.let {
                    Text(
                        stringResource(R.string.watch_credits, it.credit),
                        modifier = Modifier.testTag("watch_credits"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // LibraryIssueCollector copies the repository's issue into storageIssue in the
                // view model's mutable state.
                if (state.storageIssue) {
                    Text(stringResource(R.string.watch_storage_error), color = MaterialTheme.colorScheme.error)
                }
                // Only catalog playback has an entry to mark.
                if (context.identity != null) {
                    // Once marked, the button is replaced by a plain label, so marking cannot be
                    // sent twice from here.
                    if (state.markedWatched) {
                        Text(stringResource(R.string.watch_watched), modifier = Modifier.testTag("watch_watched"))
                    } else {
                        TextButton(onClick = WatchScreenMarkWatched(viewModel), modifier = Modifier.testTag("watch_mark_watched")) {
                            Text(stringResource(R.string.watch_mark_watched))
                        }
                    }
                }
                // The quality row appears only when the view model reports qualities; "auto" is
                // always put first.
                if (state.qualities.isNotEmpty()) {
                    // With several available variants each quality is a source of its own, checked for
                    // expiry first.
                    val variants = source?.variants.orEmpty().filter { it.available(System.currentTimeMillis() / 1000) }
                    // A non-auto choice goes to selectSource only when more than one variant is
                    // still unexpired. Otherwise it goes to quality, and so does "auto" in every
                    // case. For example, with two variants of which one has expired, the list has
                    // size 1 and the choice is handled by quality. Expiry is checked against the
                    // current time in seconds on each recomposition.
                    ChoiceRow(
                        label = stringResource(R.string.watch_quality),
                        choices = listOf(WatchChoice("auto", stringResource(R.string.watch_auto))) + state.qualities,
                        selected = state.selectedQuality,
                        tag = "watch_quality",
                    ) { id -> if (id != "auto" && variants.size > 1) viewModel.selectSource(id) else viewModel.quality(id) }
                }
                // "off" and "auto" are put ahead of the tracks, and their ids reach
                // viewModel.subtitles unchanged along with the track ids.
                if (state.subtitles.isNotEmpty()) {
                    ChoiceRow(
                        label = stringResource(R.string.watch_subtitles),
                        choices = listOf(
                            WatchChoice("off", stringResource(R.string.watch_off)),
                            WatchChoice("auto", stringResource(R.string.watch_auto)),
                        ) + state.subtitles,
                        selected = state.selectedSubtitle,
                        tag = "watch_subtitles",
                        onSelect = viewModel::subtitles,
                    )
                }
                // A single audio track is not worth a choice, so the row needs at least two.
                if (state.audios.size > 1) {
                    ChoiceRow(
                        label = stringResource(R.string.watch_audio),
                        choices = listOf(WatchChoice("auto", stringResource(R.string.watch_auto))) + state.audios,
                        selected = state.selectedAudio,
                        tag = "watch_audio",
                        onSelect = viewModel::audio,
                    )
                }
                // Comparing with true also covers a null source. The chips list every StreamKind
                // by name, so valueOf always finds the tapped id. The selected chip is the first
                // variant's kind, or none when there are no variants.
                if (source?.originalDemo == true) {
                    ChoiceRow(
                        label = stringResource(R.string.watch_original_demo),
                        choices = StreamKind.entries.map { WatchChoice(it.name, it.name) },
                        selected = source.variants.firstOrNull()?.kind?.name.orEmpty(),
                        tag = "watch_demo_format",
                    ) { id -> viewModel.demoFormat(StreamKind.valueOf(id)) }
                }
                // Only TV titles get the episode picker; movies and the demo skip it.
                if (title?.mediaType == MediaType.TV) {
                    Episodes(context, onSelectSeason, onSelectEpisode, onStepEpisode)
                }
                // The embed button exists only when the caller supplies a handler.
                onOpenEmbed?.let {
                    TextButton(
                        onClick = it,
                        modifier = Modifier.testTag("watch_open_embed"),
                        content = ComposableSingletonsWatchScreen.embedRoutingDemoButtonContent,
                    )
                }
            }
        }
    }

    // Picking a server closes the dialog before acting, so the dialog never stays open over a new
    // stream or an embed.
    if (showServers) {
        AlertDialog(
            onDismissRequest = { showServers = false },
            confirmButton = {
                TextButton(
                    onClick = { showServers = false },
                    modifier = Modifier.testTag("server_close"),
                    content = ComposableSingletonsWatchScreen.serverCloseButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = ServerControlRefreshServers(viewModel),
                    modifier = Modifier.testTag("server_refresh"),
                    content = ComposableSingletonsWatchScreen.serverRefreshButtonContent,
                )
            },
            title = ComposableSingletonsWatchScreen.serverTitle,
            text = {
                ServerList(state) { server ->
                    showServers = false
                    // Any mode other than NATIVE is treated as an embed and handed to the caller
                    // with the server id.
                    if (server.mode == ServerMode.NATIVE) viewModel.selectServer(server.id) else onOpenEmbedServer(server.id)
                }
            },
        )
    }
    // The offer locker covers the screen while the view model waits for it; completing it lets the
    // held playback or embed go on.
    locker?.let { model ->
        OfferLockerScreen(
            model = model,
            onSample = viewModel::completeLocker,
            onBack = onBack,
            requestedTitle = viewModel.lockerTitle,
            requestedServer = viewModel.lockerServer,
        )
    }
}

/**
 * Shows the error's message with three ways out: retry, the demo, and the offline sample. The when
 * is an exhaustive expression over WatchError, so a new entry fails to compile until it is given a
 * string; DECODER and UNKNOWN share one message.
 */
@Composable
private fun ErrorPanel(error: WatchError, viewModel: WatchViewModel) {
    Column(
        modifier = Modifier.padding(20.dp).testTag("watch_error"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(
                when (error) {
                    WatchError.NETWORK -> R.string.watch_network_error
                    WatchError.FORMAT -> R.string.watch_format_error
                    WatchError.PROVIDER -> R.string.watch_provider_error
                    WatchError.EXPIRED -> R.string.watch_source_expired
                    WatchError.DENIED -> R.string.watch_source_denied
                    WatchError.DECODER, WatchError.UNKNOWN -> R.string.watch_playback_error
                },
            ),
            color = Color.White,
            textAlign = TextAlign.Center,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = ErrorPanelRetry(viewModel),
                modifier = Modifier.testTag("watch_retry"),
                content = ComposableSingletonsWatchScreen.retryButtonContent,
            )
            TextButton(
                onClick = ErrorPanelPlayDemo(viewModel),
                modifier = Modifier.testTag("watch_error_demo"),
                content = ComposableSingletonsWatchScreen.errorTryDemoButtonContent,
            )
            TextButton(
                onClick = ErrorPanelOfflineSample(viewModel),
                modifier = Modifier.testTag("watch_offline_sample"),
                content = ComposableSingletonsWatchScreen.offlineSampleButtonContent,
            )
        }
    }
}

/**
 * Steps and picks seasons and episodes through the caller's callbacks. The position of the current
 * episode is found by its number: previous needs an index above 0, and next needs a valid index
 * before the last one. With three episodes and the current one at index 2, next is disabled. When
 * no listed episode matches the current number, the index is -1 and both buttons are disabled.
 */
@Composable
private fun Episodes(
    context: WatchContext,
    onSelectSeason: (Int) -> Unit,
    onSelectEpisode: (Episode) -> Unit,
    onStepEpisode: (Int) -> Unit,
) {
    val index = context.episodes.indexOfFirst { it.number == context.episode?.number }
    Column(
        modifier = Modifier.testTag("watch_episodes"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.watch_episodes), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { onStepEpisode(-1) },
                modifier = Modifier.testTag("watch_previous"),
                enabled = index > 0,
                content = ComposableSingletonsWatchScreen.previousButtonContent,
            )
            // A known episode with no season is shown as season 0; with no episode, the prompt to
            // select one is shown.
            Text(
                text = context.episode?.let { stringResource(R.string.watch_episode_context, context.season ?: 0, it.number) }
                    ?: stringResource(R.string.watch_select_episode),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.primary,
            )
            TextButton(
                onClick = { onStepEpisode(1) },
                modifier = Modifier.testTag("watch_next"),
                enabled = index >= 0 && index < context.episodes.lastIndex,
                content = ComposableSingletonsWatchScreen.nextButtonContent,
            )
        }
        // Season ids are the numbers as text, so id.toInt() turns the tapped chip back into the
        // season number; the name is only the label.
        ChoiceRow(
            label = null,
            choices = context.seasons.map { WatchChoice(it.number.toString(), it.name ?: it.number.toString()) },
            selected = context.season?.toString(),
            tag = "watch_season",
        ) { id -> onSelectSeason(id.toInt()) }
        // The bar shows while episodes load; the list below still shows whatever context.episodes
        // holds.
        if (context.loadingEpisodes) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Retrying loads the same season again.
        if (context.episodeIssue != null) {
            // Retrying with no season set does nothing.
            TextButton(
                onClick = { context.season?.let(onSelectSeason) },
                modifier = Modifier.testTag("watch_episode_retry"),
                content = ComposableSingletonsWatchScreen.episodeErrorButtonContent,
            )
        }
        // Episode ids are numbers as text and are matched back with firstOrNull, so with duplicate
        // numbers the first episode wins, and an id with no match is ignored.
        ChoiceRow(
            label = null,
            choices = context.episodes.map { episode ->
                WatchChoice(episode.number.toString(), episode.name?.let { "${episode.number}. $it" } ?: episode.number.toString())
            },
            selected = context.episode?.number?.toString(),
            tag = "watch_episode",
        ) { id -> context.episodes.firstOrNull { it.number.toString() == id }?.let(onSelectEpisode) }
    }
}

/**
 * One horizontally scrolling row of filter chips. A chip is selected when its id equals selected,
 * so a null or unmatched selected highlights none. Each chip's test tag is the row tag, an
 * underscore, and the chip id.
 */
@Composable
private fun ChoiceRow(
    label: String?,
    choices: List<WatchChoice>,
    selected: String?,
    tag: String,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        label?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip that is already selected calls onSelect again with the same id.
            choices.forEach { choice ->
                FilterChip(
                    selected = choice.id == selected,
                    onClick = { onSelect(choice.id) },
                    label = { Text(choice.label) },
                    modifier = Modifier.testTag("${tag}_${choice.id}"),
                )
            }
        }
    }
}

/**
 * Lists the servers with their details in a scrolling column. At most one of loading, error or
 * empty is shown above the list, yet the list is still drawn, so servers held from before stay
 * visible while a refresh loads.
 */
@Composable
private fun ServerList(state: WatchState, onSelect: (WatchServer) -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).testTag("server_list"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.server_check_note), style = MaterialTheme.typography.bodySmall)
        when {
            state.serversLoading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            state.serversError -> Text(stringResource(R.string.server_list_error), color = MaterialTheme.colorScheme.error)
            state.servers.isEmpty() -> Text(stringResource(R.string.server_list_empty))
        }
        // listOfNotNull drops the parts whose takeIf fails. A native, available, non-primary
        // server that has not failed gets only the mode and status parts, joined by " · ". The
        // no-resume note applies only to embed servers.
        state.servers.forEach { server ->
            val details = listOfNotNull(
                stringResource(R.string.server_primary).takeIf { server.id == "primary" },
                stringResource(if (server.mode == ServerMode.NATIVE) R.string.server_native else R.string.server_embed),
                stringResource(
                    when (server.status) {
                        ServerStatus.AVAILABLE -> R.string.server_available
                        ServerStatus.DISABLED -> R.string.server_disabled
                        ServerStatus.DENIED -> R.string.server_denied
                        ServerStatus.UNAVAILABLE -> R.string.server_unavailable
                        ServerStatus.EXPIRED -> R.string.server_expired
                        ServerStatus.UNSUPPORTED -> R.string.server_unsupported
                        ServerStatus.ERROR -> R.string.server_failed
                    },
                ),
                stringResource(R.string.server_failed_session).takeIf { server.id in state.failedServers },
                stringResource(R.string.server_no_resume).takeIf { server.mode == ServerMode.EMBED && !server.progressSupported },
            )
            // Only available servers can be chosen.
            Surface(
                onClick = { onSelect(server) },
                modifier = Modifier.fillMaxWidth().testTag("server_${server.id}"),
                enabled = server.status == ServerStatus.AVAILABLE,
                shape = RoundedCornerShape(12.dp),
                color = if (server.id == state.selectedServerId) {
                    // The server matching selectedServerId is drawn in the container color,
                    // whatever its status.
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(server.label, fontWeight = FontWeight.Bold)
                    Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Formats a position or duration as m:ss, or h:mm:ss from one hour on; negative values count as 0.
 */
internal fun playbackTime(valueMs: Long): String {
    // Negative input is clamped to 0 and integer division drops the milliseconds, so -5 gives
    // "0:00" and 59999 gives "0:59".
    val seconds = valueMs.coerceAtLeast(0L) / 1000
    val hours = seconds / 3600
    // From 3600 seconds on the hour is shown: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and
    // 5 seconds, so "1:02:05". Below an hour the minutes are not padded, for example 605000 gives
    // "10:05".
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
    } else {
        String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }
}
