/*
 * Renders a title's details page and its season episode list as Compose lazy columns, driven by
 * DiscoveryState and by either DiscoveryViewModel or plain callbacks. DetailsScreen takes the
 * title from loaded details, or else from the current selection. It then adds the genres, cast,
 * trailers and seasons sections only when their lists are non-empty. Both screens share one unlock
 * gate: when LocalProviderUnlockService supplies a service and the title's content id parses as a
 * Long, the watch action opens ProviderUnlockDialog instead of starting playback. Each screen
 * keeps its dialog flag in rememberSaveable keyed on the title key, so the flag survives
 * recreation but resets for a new title.
 */
package com.example.hitv.ui.discovery

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.discovery.CastMember
import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.discovery.TrailerLinks
import com.example.hitv.model.catalog.CatalogGenre
import com.example.hitv.ui.monetization.LocalProviderUnlockService
import com.example.hitv.ui.monetization.ProviderUnlockDialog
import kotlinx.coroutines.launch
import kotlin.text.toLongOrNull

/**
 * Builds the details page. Actions go to the view model: back, toggleSaved, startWatch,
 * retryDetails and season taps. Trailer-link failures are reported through the given snackbar
 * host.
 */
@Composable
fun DetailsScreen(state: DiscoveryState, vm: DiscoveryViewModel, snackbar: SnackbarHostState) {
    val details = state.details.data
    // Prefers the title from loaded details over the selected title. When both are null the
    // composable returns before drawing anything, so nothing below runs without a title.
    val title = details?.title ?: state.selected ?: return
    // Library membership is matched by key equality alone, and it only switches the save button's
    // label between add and remove.
    val inLibrary = state.library.titles.any { it.key == title.key }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable click handlers that show the trailer error.
    val trailerError = stringResource(R.string.discover_link_error)
    // Unlock controls are shown only with an unlock service and a numeric content id.
    val unlocks = LocalProviderUnlockService.current
    // Keyed on title.key, so opening another title starts with the dialog closed. rememberSaveable
    // keeps the flag across configuration changes.
    var unlockDialogVisible by rememberSaveable(title.key) { mutableStateOf(false) }
    // A content id of "42" gives 42L and enables unlock controls. An id with any non-digit
    // character gives null, which falls back to the plain watch button.
    val unlockContentId = title.key.contentId.toLongOrNull()
    // The dialog is composed outside the list and needs only a service; its dismiss callback
    // clears the flag.
    if (unlockDialogVisible && unlocks != null) {
        ProviderUnlockDialog(unlocks, title.key, title.title.text, title.poster?.path, { unlockDialogVisible = false })
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("detail_screen"),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item("hero") {
            Box(Modifier.fillMaxWidth()) {
                // The backdrop is used when present, otherwise the poster.
                Artwork(title.backdrop?.path ?: title.poster?.path, Modifier.matchParentSize(), true)
                // Draws a vertical gradient from transparent to the theme background over the full
                // hero, fading the artwork into the page.
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, MaterialTheme.colorScheme.background))))
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    BackButton(onClick = vm::back)
                    // The tappable unlock area and the spacer are both 160dp tall, so the title
                    // sits at the same height whether or not unlocking is offered.
                    if (unlocks != null && unlockContentId != null) {
                        Box(
                            Modifier.fillMaxWidth().height(160.dp).clickable { unlockDialogVisible = true }.testTag("detail_unlock"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Surface(shape = CircleShape, color = Color.Black.copy(alpha = 0.55f)) {
                                    Icon(painterResource(R.drawable.locker_lock), null, Modifier.padding(14.dp).size(36.dp), tint = Color.White)
                                }
                                Text(
                                    stringResource(R.string.unlock_tap_hint),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelLarge,
                                    modifier = Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                                )
                            }
                        }
                    } else {
                        Spacer(Modifier.height(160.dp))
                    }
                    Pill(stringResource(R.string.discover_catalog_only))
                    Text(title.title.text, style = MaterialTheme.typography.displaySmall.copy(textDirection = TextDirection.ContentOrLtr), fontWeight = FontWeight.Black, modifier = Modifier.testTag("detail_title"))
                    TitleMetadata(title)
                }
            }
        }
        item("actions") {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Disabled while state.saving or state.libraryLoading is true, so the toggle
                // cannot fire while either is in progress.
                Button(
                    onClick = { vm.toggleSaved(title) },
                    enabled = !state.saving && !state.libraryLoading,
                    modifier = Modifier.fillMaxWidth().testTag("save_button"),
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    Icon(painterResource(R.drawable.ic_bookmark), null, Modifier.size(20.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(if (inLibrary) R.string.discover_remove_list else R.string.discover_add_list))
                }
                MetadataSourceLabel(state.details.source)
                Text(stringResource(R.string.live_provider_check), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Repeats the hero's unlock test. The click action, test tag, icon and label all
                // switch on the same condition, so they always agree.
                OutlinedButton(
                    onClick = { if (unlocks != null && unlockContentId != null) unlockDialogVisible = true else vm.startWatch() },
                    modifier = Modifier.fillMaxWidth().testTag(if (unlocks != null && unlockContentId != null) "detail_unlock_button" else "detail_watch"),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Icon(painterResource(if (unlocks != null && unlockContentId != null) R.drawable.locker_lock else R.drawable.watch_play), null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(if (unlocks != null && unlockContentId != null) R.string.unlock_content_button else R.string.watch_title))
                }
                // Nullable fallback flags count only when exactly true. A title fetched for a
                // locale other than the current state.locale also shows the fallback notice.
                if (title.title.isFallback == true || title.overview?.isFallback == true || title.requestedLocale != state.locale) {
                    Text(stringResource(R.string.discover_metadata_fallback), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Passes whether details data exists, along with loading, issue and stale flags;
                // retry goes to vm.retryDetails.
                StatusPanel(state.details.loading, state.details.issue, state.details.stale, details != null, vm::retryDetails)
            }
        }
        val genres = title.genres
        if (genres.isNotEmpty()) {
            item("genres") {
                LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Row keys come from a lambda that casts each element to CatalogGenre and
                    // reads its id. Content types come from GenreItemTypeAt with GenreDefaultKey.
                    items(genres.size, GenreItemKeyAt({ (it as CatalogGenre).id }, genres), GenreItemTypeAt(GenreDefaultKey, genres)) { GenreItemContent(genres)(this, it) }
                }
            }
        }
        item("overview") {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), ) {
                SectionTitle(stringResource(R.string.discover_overview))
                // A null overview shows the no-overview string instead of an empty block.
                Text(
                    title.overview?.text ?: stringResource(R.string.discover_no_overview),
                    style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.ContentOrLtr),
                    modifier = Modifier.testTag("detail_overview"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // With no loaded details, or an empty cast list, the cast section is not added at all.
        details?.cast?.takeIf { it.isNotEmpty() }?.let { cast ->
            item("cast") {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    SectionTitle(stringResource(R.string.discover_cast), Modifier.padding(horizontal = 20.dp))
                    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Cast rows are keyed by each CastMember's id, read through the cast
                        // lambda.
                        items(cast.size, CastItemKeyAt({ (it as CastMember).id }, cast), CastItemTypeAt(CastDefaultKey, cast)) { CastItemContent(cast)(this, it) }
                    }
                }
            }
        }
        details?.trailers?.takeIf { it.isNotEmpty() }?.let { trailers ->
            item("trailers") {
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionTitle(stringResource(R.string.discover_trailers))
                    Text(stringResource(R.string.discover_trailer_external), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // The list index is used only to build a distinct test tag per trailer button.
                    trailers.forEachIndexed { index, trailer ->
                            // Only links accepted by TrailerLinks are opened in an external app.
                            OutlinedButton(onClick = {
                                if (TrailerLinks.allowed(trailer.url)) try {
                                    // A link that TrailerLinks rejects makes the click do nothing,
                                    // with no message shown.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailer.url)))
                                } catch (e: ActivityNotFoundException) {
                                    // ActivityNotFoundException means no installed app handles
                                    // ACTION_VIEW for the URI. showSnackbar suspends, so it runs
                                    // in the remembered coroutine scope.
                                    scope.launch { snackbar.showSnackbar(trailerError) }
                                } catch (e: SecurityException) {
                                    // A SecurityException from starting the activity is reported
                                    // with the same error message.
                                    scope.launch { snackbar.showSnackbar(trailerError) }
                                }
                            }, modifier = Modifier.fillMaxWidth().testTag("trailer_$index"), shape = RoundedCornerShape(12.dp)) {
                                // Unnamed trailers use the generic trailer label.
                                Text(trailer.name ?: stringResource(R.string.discover_trailer))
                            }
                        }
                }
            }
        }
        // The seasons header and the season rows are added only when details contain at least one
        // season.
        details?.seasons?.takeIf { it.isNotEmpty() }?.let { seasons ->
            item("seasons_title") {
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle(stringResource(R.string.discover_seasons))
                }
            }
            // Keys are "season_" plus the season number, so season numbers must be unique;
            // LazyColumn rejects duplicate keys.
            items(seasons.size, key = { "season_${seasons[it].number}" }) { SeasonItemContent(seasons, vm)(this, it) }
        }
    }
}

/**
 * Shows the episodes of state.seasonNumber. Back, watch and retry go to the caller's callbacks,
 * and onWatch defaults to doing nothing.
 */
@Composable
public fun EpisodesScreen(
    state: DiscoveryState,
    onBack: () -> Unit,
    onWatch: (Episode) -> Unit = {},
    onRetry: () -> Unit,
) {
    // Unlike DetailsScreen, a null title does not stop rendering. The header then shows empty text
    // and no dialog can open.
    val title = state.details.data?.title ?: state.selected
    val unlocks = LocalProviderUnlockService.current
    val unlockContentId = title?.key?.contentId?.toLongOrNull()
    // The MutableState itself is kept so it can be handed to every EpisodeItem, which shares this
    // one dialog flag.
    val episodeUnlockOpen = rememberSaveable(title?.key) { mutableStateOf(false) }
    var episodeUnlockDialogVisible by episodeUnlockOpen
    // The dialog also requires a title, because it needs the title's key, name and poster.
    if (episodeUnlockDialogVisible && unlocks != null && title != null) {
        ProviderUnlockDialog(unlocks, title.key, title.title.text, title.poster?.path, { episodeUnlockDialogVisible = false })
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("episodes_screen"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item("header") {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                BackButton(onClick = onBack)
                Text(title?.title?.text.orEmpty(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A missing season number is treated as 0, which seasonName labels as specials.
                SectionTitle(seasonName(state.seasonNumber ?: 0))
                MetadataSourceLabel(state.details.source)
                Text(stringResource(R.string.live_provider_check), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                StatusPanel(
                    state.episodes.loading,
                    state.episodes.issue,
                    state.episodes.stale,
                    state.episodes.data != null,
                    onRetry,
                )
                // The empty message appears only once episodes have loaded as an empty list, not
                // while data is still null.
                if (state.episodes.data?.episodes?.isEmpty() == true) {
                    Text(stringResource(R.string.discover_episodes_empty))
                }
            }
        }
        // Null episode data yields zero rows, so only the header is shown.
        val episodes = state.episodes.data?.episodes.orEmpty()
        // Rows are keyed by episode number, which must be unique within a season. Each row
        // receives whether unlocking applies, the shared dialog state and onWatch.
        items(episodes.size, key = { episodes[it].number }) { EpisodeItem(episodes, it, unlocks != null && unlockContentId != null, episodeUnlockOpen, onWatch) }
    }
}

/**
 * Season 0 uses the specials string and every other number uses the numbered format. The number is
 * passed as a format argument in both cases.
 */
@Composable
fun seasonName(number: Int): String = stringResource(if (number == 0) R.string.discover_specials else R.string.discover_season_number, number)

@Composable
private fun BackButton(onClick: () -> Unit) {
    // Both screens reuse this button, so they share the "detail_back" test tag.
    FilledTonalIconButton(onClick, modifier = Modifier.testTag("detail_back")) { Icon(painterResource(R.drawable.ic_back), stringResource(R.string.discover_back)) }
}

/**
 * A rounded surface-variant box holding the small playback-coming notice text.
 */
@Composable
private fun PlaybackNotice() {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(stringResource(R.string.discover_playback_coming), Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
    }
}
