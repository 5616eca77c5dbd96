/*
 * Builds the app's single screen: it creates the backend clients, view models and playback and
 * account services, then renders the discovery UI with Compose, which hosts the settings, account,
 * articles, watch and history routes. The base context is localized in attachBaseContext before
 * onCreate runs. onCreate builds the discovery and articles view models before setContent, while
 * the rest is created inside the composition only after the app directories have been resolved on
 * Dispatchers.IO, with a startup shell shown until then. Discovery state drives the watch view
 * model, and user actions flow back through view model methods and small callback objects passed
 * to each screen.
 */
package com.example.hitv

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.accounts.AccountServices
import com.example.hitv.data.catalog.HttpBackendClient
import com.example.hitv.data.catalog.MetadataLocale
import com.example.hitv.data.discovery.AndroidLocalBackendClient
import com.example.hitv.data.discovery.AtomicTextStorage
import com.example.hitv.data.embed.VidSrcEmbedUrls
import com.example.hitv.data.monetization.LocalProviderUnlocks
import com.example.hitv.data.monetization.StartupProbe
import com.example.hitv.data.playback.AndroidPlaybackHistory
import com.example.hitv.data.playback.PlaybackHistoryRepository
import com.example.hitv.data.playback.PlaybackSessionServices
import com.example.hitv.data.playback.ServerMode
import com.example.hitv.data.playback.ServerStatus
import com.example.hitv.data.settings.AndroidSettingsStorage
import com.example.hitv.ui.accounts.AccountScreen
import com.example.hitv.ui.accounts.AccountViewModel
import com.example.hitv.ui.articles.ArticlesScreen
import com.example.hitv.ui.articles.ArticlesViewModel
import com.example.hitv.ui.discovery.Destination
import com.example.hitv.ui.discovery.DiscoveryScreen
import com.example.hitv.ui.discovery.DiscoveryViewModel
import com.example.hitv.ui.discovery.LocalArtworkUrlResolver
import com.example.hitv.ui.discovery.LocalBackendPermission
import com.example.hitv.ui.embed.EmbedPlayerActivity
import com.example.hitv.ui.monetization.LocalProviderUnlockService
import com.example.hitv.ui.settings.SettingsScreen
import com.example.hitv.ui.settings.SettingsViewModel
import com.example.hitv.ui.theme.HitvTheme
import com.example.hitv.ui.watch.WatchHistoryScreen
import com.example.hitv.ui.watch.WatchScreen
import com.example.hitv.ui.watch.WatchViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Runs before onCreate, so the activity's resources, including every stringResource lookup
     * below, come from the context that AndroidSettingsStorage.localizedContext returns rather
     * than from newBase.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AndroidSettingsStorage.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken before super.onCreate and handed back to StartupProbe.created as the last step of
        // onCreate, so the two calls bracket all setup, including the setContent call.
        val startup = StartupProbe.start()
        super.onCreate(savedInstanceState)
        // Both system bars use a fully transparent scrim, so content draws behind them, and the
        // startup shell needs safeDrawingPadding to stay out from under the bars.
        enableEdgeToEdge(SystemBarStyle.dark(0x00000000), SystemBarStyle.dark(0x00000000))
        val backend = HttpBackendClient("https://api.backend.example")
        // Wraps the plain HTTP client and is given the same base URL; the discovery view model
        // receives only this wrapper.
        val localBackend = AndroidLocalBackendClient(backend, applicationContext, "https://api.backend.example", false)
        val libraryPath = "library/user-library-v1.json"
        // Scoped to the activity's ViewModelStore, so get returns the existing instances after a
        // configuration change and the factory runs only when no instance exists yet.
        val models = ViewModelProvider(this, StartupViewModelFactory(localBackend, this, libraryPath))
        val viewModel = models.get(DiscoveryViewModel::class.java)
        val articlesViewModel = models.get(ArticlesViewModel::class.java)
        // When true, playback progress and the account services use the isolated QA profile
        // instead of the normal app storage.
        val isolatedQaProgress = false
        val qaProgressProfile = "phase4-qa"
        setContent {
            HitvTheme {
                // Starts as null and is filled in by the coroutine; the directory getters run on
                // Dispatchers.IO because the platform may create these directories on first
                // access.
                val appDirectories by produceState<AppDirectories?>(null) {
                    value = withContext(Dispatchers.IO) {
                        AppDirectories(
                            files = filesDir,
                            cache = cacheDir,
                            secure = noBackupFilesDir
                        )
                    }
                }
                // Copied into a local value because a delegated property cannot be smart cast, and
                // the null check below must narrow it to non-null.
                val directories = appDirectories
                // Startup shell until the app directories have been resolved.
                if (directories == null) {
                    // Shown only while the directories are null; the test tag lets UI tests wait
                    // on this state.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF0B0812))
                            .safeDrawingPadding()
                            .testTag("startup_shell"),
                        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("HITV", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineLarge)
                        CircularProgressIndicator(modifier = Modifier.size(30.dp))
                        Text(stringResource(R.string.catalog_loading))
                    }
                    // Ends this composition pass early; when produceState assigns the directories,
                    // recomposition runs the full UI below.
                    return@HitvTheme
                }
                val files = directories.files
                // rememberSaveable keeps these flags across configuration changes; the settings
                // screen callbacks set them.
                var showLockerQa by rememberSaveable { mutableStateOf(false) }
                var directQaPlayer by rememberSaveable { mutableStateOf(false) }
                // Remembered without keys, so exactly one history repository exists for the life
                // of this composition.
                val playbackHistory = remember {
                    if (isolatedQaProgress) {
                        // Isolated progress lives at files/phase4-qa/progress-v1.json, and the
                        // storage is given a limit of 512 × 1024 = 524288 bytes.
                        val storage = AtomicTextStorage(File(files, "$qaProgressProfile/progress-v1.json"), 512L * 1024)
                        PlaybackHistoryRepository(storage)
                    } else {
                        AndroidPlaybackHistory.get(applicationContext, files)
                    }
                }
                val playbackLibrary by playbackHistory.state.collectAsState()
                // Keyed on the repository, so load runs once per instance on Dispatchers.Default
                // and is cancelled if the composition leaves; until then, playbackLibrary shows
                // the state flow's initial value.
                LaunchedEffect(playbackHistory) { withContext(Dispatchers.Default) { playbackHistory.load() } }
                // remember avoids building a new provider and factory on every recomposition, and
                // the activity-scoped provider returns the same view model across configuration
                // changes.
                val settingsViewModel = remember {
                    ViewModelProvider(this@MainActivity, SettingsViewModelFactory(this@MainActivity)).get(SettingsViewModel::class.java)
                }
                val settingsState by settingsViewModel.state.collectAsState()
                val articlesState by articlesViewModel.state.collectAsState()
                var showAccount by rememberSaveable { mutableStateOf(false) }
                val accountRepository = remember {
                    // Account data is kept in noBackupFilesDir, which Android's auto backup
                    // excludes.
                    AccountServices(applicationContext, "https://api.backend.example", directories.secure, isolatedQaProgress).repository
                }
                val accountViewModel = remember {
                    ViewModelProvider(this@MainActivity, AccountViewModelFactory(accountRepository)).get(AccountViewModel::class.java)
                }
                // Taken from the view model rather than accountRepository: after a configuration
                // change the provider returns the existing view model without calling the factory,
                // so the freshly built repository is unused, and the view model's repository is
                // the one actually in use.
                val sessionRepository = accountViewModel.repository
                val accountState by accountViewModel.state.collectAsState()
                val playbackServices = remember {
                    PlaybackSessionServices(
                        applicationContext,
                        "https://api.backend.example",
                        files,
                        sessionRepository,
                        null
                    )
                }
                val watchViewModel = remember {
                    ViewModelProvider(this@MainActivity, WatchViewModelFactory(this@MainActivity, playbackServices, playbackHistory)).get(WatchViewModel::class.java)
                }
                // Reading LocalConfiguration makes this recompute whenever the configuration
                // changes; only the first configured locale is used.
                val metadataLocale = MetadataLocale.resolve(LocalConfiguration.current.locales[0].toLanguageTag())
                // Reloads discovery whenever the metadata locale changes; the false flag here
                // differs from the true passed after a backend permission result below.
                LaunchedEffect(metadataLocale) { viewModel.load(metadataLocale, false) }
                // Seeded from state.value so the first frame shows the current state, then kept in
                // sync by the collector in the next effect, which runs once per view model
                // instance.
                var discoveryState by remember { mutableStateOf(viewModel.state.value) }
                LaunchedEffect(viewModel) { viewModel.state.collect { discoveryState = it } }
                val watch = discoveryState.watch
                // Keyed on the selected watch item and locale, so changing either reloads the
                // watch view model; the effect reads discoveryState.watch, which matches watch at
                // launch.
                LaunchedEffect(watch, metadataLocale) { watchViewModel.load(discoveryState.watch, metadataLocale) }
                // The current resolver is read and provided again unchanged to all content below.
                val artworkResolver = LocalArtworkUrlResolver.current
                CompositionLocalProvider(
                    LocalArtworkUrlResolver provides artworkResolver,
                    LocalProviderUnlockService provides remember(directories) {
                        "https://api.backend.example".takeIf(String::isNotBlank)?.let {
                            // A blank base URL provides null instead of a service; remember
                            // rebuilds the service only when the directories change.
                            LocalProviderUnlocks(it, File(directories.secure, "offers/providers"))
                        }
                    }
                ) {
                    // The callback reloads discovery with the flag set to true, unlike the
                    // locale-driven load above.
                    LocalBackendPermission(this@MainActivity, "https://api.backend.example", { viewModel.load(metadataLocale, true) }) {
                        DiscoveryScreen(
                            state = discoveryState,
                            actions = viewModel,
                            settingsRoute = {
                                if (showAccount) {
                                    // showAccount switches the settings route between the account
                                    // screen and settings; closing the account screen clears the
                                    // flag.
                                    AccountScreen(accountState, accountViewModel, { showAccount = false })
                                } else {
                                    // Arguments are positional, so their order must match
                                    // SettingsScreen's parameter list; the callbacks here
                                    // navigate, set the QA and account flags, launch the demo
                                    // embed player and apply a language.
                                    SettingsScreen(
                                        settingsState,
                                        settingsViewModel,
                                        ShowWatchDemoCallback(viewModel),
                                        { viewModel.navigate(Destination.WATCH_HISTORY) },
                                        { showLockerQa = true },
                                        { showAccount = true },
                                        accountState.profile?.email,
                                        { startActivity(EmbedPlayerActivity.demoIntent(this@MainActivity)) },
                                        { directQaPlayer = true },
                                        { language -> AndroidSettingsStorage.applyLanguage(this@MainActivity, language) }
                                    )
                                }
                            },
                            articlesRoute = {
                                ArticlesScreen(articlesState, articlesViewModel, metadataLocale, { viewModel.navigate(Destination.HOME) })
                            },
                            showSearch = discoveryState.destination == Destination.NEWS && articlesState.selectedSlug != null,
                            watchRoute = { watchContext ->
                                WatchScreen(
                                    context = watchContext,
                                    viewModel = watchViewModel,
                                    onBack = BackCallback(viewModel),
                                    onWatched = viewModel::markWatched,
                                    onOpenSource = viewModel::openSource,
                                    onOpenDiscovery = viewModel::openDiscovery,
                                    onSelectSeason = LoadWatchSeasonCallback(viewModel),
                                    onSelectEpisode = SelectWatchEpisodeCallback(viewModel),
                                    onStepEpisode = StepWatchEpisodeCallback(viewModel),
                                    onOpenEmbed = watchContext.identity?.takeIf(VidSrcEmbedUrls::validIdentity)?.let {
                                        {
                                            // onOpenEmbed is null unless the watch context has an
                                            // identity that passes VidSrcEmbedUrls.validIdentity;
                                            // when set, the embed player gets the session
                                            // repository and the media client of the shared
                                            // playback services.
                                            EmbedPlayerActivity.open(this@MainActivity, it, sessionRepository, "https://api.backend.example", playbackServices.mediaClient, watchContext.title?.title?.text)
                                        }
                                    },
                                    onOpenQaPlayer = null
                                ) { serverId ->
                                    watchViewModel.requestEmbed(serverId) {
                                        // Runs inside the requestEmbed callback, so the identity
                                        // and the server list are read when the callback fires
                                        // rather than from the composition snapshot.
                                        val identity = watchContext.identity
                                        // A server qualifies only if the id matches, its mode is
                                        // EMBED and its status is AVAILABLE; if none qualifies, or
                                        // the identity is null, nothing is opened.
                                        val server = watchViewModel.state.value.servers.firstOrNull { it.id == serverId && it.mode == ServerMode.EMBED && it.status == ServerStatus.AVAILABLE }
                                        if (identity != null && server != null) {
                                            // The token from prepareEmbed goes to the provider
                                            // activity, and that activity's position, duration and
                                            // pause reports are fed back through embeddedProgress
                                            // for the captured identity.
                                            val ownerToken = watchViewModel.prepareEmbed()
                                            EmbedPlayerActivity.openProvider(
                                                this@MainActivity,
                                                identity,
                                                server.id,
                                                server.label,
                                                playbackServices.serverEmbedProvider(server.id),
                                                watchContext.title?.title?.text,
                                                ownerToken,
                                            ) { positionMillis, durationMillis, paused ->
                                                watchViewModel.embeddedProgress(identity, positionMillis, durationMillis, paused)
                                            }
                                        }
                                    }
                                }
                            },
                            libraryRoute = playbackLibrary,
                            selectNewsSource = viewModel::selectNewsSource,
                            openWatchHistory = { viewModel.navigate(Destination.WATCH_HISTORY) },
                            watchHistoryRoute = {
                                WatchHistoryScreen(
                                    playbackLibrary,
                                    ResumeHistoryCallback(viewModel),
                                    { entry -> playbackHistory.markWatched(entry) },
                                    { viewModel.navigate(Destination.HOME) }
                                )
                            }
                        )
                    }
                }
            }
        }
        // Runs after setContent returns, but the composition and the directory lookup may still be
        // pending at this point.
        StartupProbe.created(this, startup)
    }
}
