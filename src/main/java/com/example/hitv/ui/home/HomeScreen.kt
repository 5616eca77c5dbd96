/*
 * Renders the home screen: it picks a feed mapped from loaded catalog content, or the passed-in
 * feed when there is none, then stacks a header, a load-status block, an optional featured hero
 * and movie and series poster rows in one LazyColumn. Tapping a title stores only its stable id.
 * The details dialog then looks that id up again in whichever feed is active. The bottom bar never
 * navigates; it only raises snackbars for destinations other than Home. Metadata lines come from
 * metadata and lengthLabel, which prefer a ready-made length text and otherwise derive one from
 * movie runtime or season count.
 */
package com.example.hitv.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.hitv.R
import com.example.hitv.data.catalog.CatalogImages
import com.example.hitv.data.catalog.CatalogIssue
import com.example.hitv.data.catalog.CatalogLoad
import com.example.hitv.model.catalog.MovieCatalogDetails
import com.example.hitv.model.catalog.TvCatalogDetails
import com.example.hitv.ui.theme.HitvTheme
import com.example.hitv.ui.theme.HitvBackground
import kotlinx.coroutines.launch

/**
 * Entry composable for the home screen. With the defaults (HomeFeed.from() and a null load), it
 * shows the passed feed with no status message, which is what the preview relies on. onRetry
 * serves both the Retry button after a failure and the Refresh button over loaded content.
 */
@Composable
internal fun HitvHomeScreen(
    modifier: Modifier = Modifier,
    feed: HomeFeed = HomeFeed.from(),
    load: CatalogLoad? = null,
    onRetry: () -> Unit = {},
) {
    // Only the Content state yields a catalog feed. The mapping is remembered against the
    // snapshot, so it reruns only when a snapshot that is not equal to the last one arrives, not
    // on every recomposition. In Loading, Failure or null states catalogFeed is null and the given
    // feed is shown instead.
    val catalogFeed = (load as? CatalogLoad.Content)?.let { content ->
        remember(content.snapshot) {
            CatalogHomeMapper(CatalogImages::poster, CatalogImages::backdrop).mapSnapshot(content.snapshot)
        }
    }
    val activeFeed = catalogFeed ?: feed
    // Holds the id, not the HomeTitle, because a nullable String can be saved without a custom
    // Saver. This keeps the open dialog across configuration changes.
    var selectedTitleId by rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved against the active feed on every recomposition. If the feed changes and the id is
    // no longer present, the dialog simply disappears while the id stays set, so it reopens if
    // that title comes back.
    val selectedTitle = activeFeed.titles.find { it.key.stableId == selectedTitleId }
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and can't be called inside the
    // non-composable click lambda below.
    val searchComingSoon = stringResource(R.string.home_search_coming_soon)
    val myListComingSoon = stringResource(R.string.home_my_list_coming_soon)

    // With safeDrawing as contentWindowInsets, innerPadding covers system bars and cutouts as well
    // as the bottom bar. Applying it and then consuming it keeps the content's children from
    // adding the same insets again.
    Scaffold(
        modifier = modifier,
        bottomBar = {
            HitvBottomNavigation(
                onDestinationClick = { destination ->
                    val message = when (destination) {
                        // Home is the current screen, so it produces no message.
                        HomeDestination.Home -> null
                        HomeDestination.Search -> searchComingSoon
                        HomeDestination.MyList -> myListComingSoon
                    }
                    if (message != null) {
                        // Dismissing the visible snackbar first stops repeated taps from queueing
                        // messages. Without it, showSnackbar would suspend until the earlier one
                        // timed out, and messages would play one after another.
                        snackbarHostState.currentSnackbarData?.dismiss()
                        // The scope is tied to this composition, so a pending snackbar is
                        // cancelled if the screen leaves.
                        snackbarScope.launch {
                            snackbarHostState.showSnackbar(message)
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // Fixed string keys keep each section's item identity stable while optional sections
            // appear and disappear around it.
            item(key = "branding") {
                HitvHeader()
            }
            // Always emitted, even when load is null and the status column has no children, so it
            // still takes a slot in the 28 dp item spacing.
            item(key = "catalog_state") {
                CatalogStatus(load = load, empty = activeFeed.titles.isEmpty(), onRetry = onRetry)
            }

            // The hero is optional. Its button opens the same dialog as tapping a poster.
            activeFeed.featured?.let { featured ->
                item(key = "featured") {
                    FeaturedMovie(
                        title = featured,
                        onDetailsClick = {
                            selectedTitleId = featured.key.stableId
                        },
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
            }

            // Rows with no titles are left out entirely, so no heading sits above an empty strip.
            if (activeFeed.movies.isNotEmpty()) {
                item(key = "movies") {
                    PosterRow(
                        headingText = stringResource(R.string.home_movies),
                        subtitle = stringResource(R.string.home_movies_subtitle),
                        titles = activeFeed.movies,
                        onTitleClick = { selectedTitleId = it.key.stableId },
                    )
                }
            }

            if (activeFeed.series.isNotEmpty()) {
                item(key = "series") {
                    PosterRow(
                        headingText = stringResource(R.string.home_series),
                        subtitle = stringResource(R.string.home_series_subtitle),
                        titles = activeFeed.series,
                        onTitleClick = { selectedTitleId = it.key.stableId },
                    )
                }
            }
        }
    }

    selectedTitle?.let { title ->
        TitleDetailsDialog(title = title, onDismiss = { selectedTitleId = null })
    }
}

/**
 * Brand block: a small accent bar beside the app name, with the tagline beneath.
 */
@Composable
internal fun HitvHeader(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The 4 × 28 dp rounded bar in the primary color sits to the left of the name, vertically
        // centered with it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(width = 4.dp, height = 28.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.primary),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp,
            )
        }
        Text(
            text = stringResource(R.string.home_tagline),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Hero card built from stacked layers: artwork, a darkening gradient, then the text column. The
 * artwork and gradient use matchParentSize, so they do not affect the measured size. The card's
 * height therefore comes entirely from the Column's content.
 */
@Composable
private fun FeaturedMovie(
    title: HomeTitle,
    onDetailsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, title.accent.copy(alpha = 0.30f), shape),
    ) {
        // Prefers the wide backdrop and falls back to the poster. If both are null, only the drawn
        // placeholder shows.
        CatalogArtwork(
            url = title.backdropUrl ?: title.posterUrl,
            accent = title.accent,
            modifier = Modifier.matchParentSize(),
        )
        // Fades from clear at the top to the solid screen background at the bottom. Text in the
        // lower part is read against this gradient, not the raw image.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Transparent,
                        0.4f to HitvBackground.copy(alpha = 0.2f),
                        0.75f to HitvBackground.copy(alpha = 0.9f),
                        1.0f to HitvBackground,
                    ),
                ),
        )
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PosterBadge(text = stringResource(R.string.home_featured))
            // The 80 dp gap keeps the upper part of the artwork visible between the badge and the
            // title.
            Spacer(modifier = Modifier.height(80.dp))
            Text(
                text = title.name,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displaySmall,
            )
            // The line is skipped when the joined text is blank, so no empty row adds spacing.
            val metadataText = metadata(title)
            if (metadataText.isNotBlank()) {
                Text(
                    text = metadataText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Null and blank descriptions are both skipped. Long ones are cut to three lines with
            // an ellipsis.
            title.description?.takeIf { it.isNotBlank() }?.let { description ->
                Text(
                    text = description,
                    modifier = Modifier.widthIn(max = 460.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            Button(
                onClick = onDetailsClick,
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 14.dp),
            ) {
                Text(text = stringResource(R.string.home_view_details))
            }
        }
    }
}

/**
 * A titled section above a horizontally scrolling strip of poster cards. The click is passed up
 * with the tapped title.
 */
@Composable
private fun PosterRow(
    headingText: String,
    subtitle: String,
    titles: List<HomeTitle>,
    onTitleClick: (HomeTitle) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = headingText,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are keyed by stableId, so ids must be unique within one row; a LazyRow rejects
            // a repeated key at runtime.
            items(items = titles, key = { it.key.stableId }) { title ->
                PosterCard(title = title, onClick = { onTitleClick(title) })
            }
        }
    }
}

/**
 * Fixed-width poster tile. At 144 dp wide with a 2:3 aspect ratio, the artwork box is 216 dp tall.
 * Below it, a metadata line that omits the length.
 */
@Composable
internal fun PosterCard(
    title: HomeTitle,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clipping comes before clickable, so the press ripple follows the rounded corners. The click
    // label is formatted with the title's name for accessibility services.
    Column(
        modifier = Modifier
            .width(144.dp)
            .clip(shape)
            .clickable(
                onClickLabel = stringResource(R.string.home_open_details, title.name),
                role = Role.Button,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shape)
                .border(1.dp, title.accent.copy(alpha = 0.25f), shape),
        ) {
            CatalogArtwork(
                url = title.posterUrl,
                accent = title.accent,
                modifier = Modifier.matchParentSize(),
            )
            // The top half stays fully clear; only the lower half darkens, behind the
            // bottom-aligned title.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.0f to Color.Transparent,
                            0.5f to Color.Transparent,
                            1.0f to HitvBackground.copy(alpha = 0.95f),
                        ),
                    ),
            )
            // The badge reads as series or film depending on isSeries alone.
            PosterBadge(
                text = stringResource(
                    if (title.isSeries) R.string.home_series_label else R.string.home_film_label,
                ),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp),
            )
            Text(
                text = title.name,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
        // includeLength = false leaves out runtime or season count, so only year and genre are
        // passed on.
        val metadataText = metadata(title, includeLength = false)
        if (metadataText.isNotBlank()) {
            Text(
                text = metadataText,
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Small rounded label on a translucent dark background. It is used for the hero's "featured" tag
 * and each poster's type tag.
 */
@Composable
private fun PosterBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(HitvBackground.copy(alpha = 0.75f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
    )
}

/**
 * Drawn artwork that stands in when no image is painted. It uses a diagonal gradient from the
 * accent color into dark tones, concentric circles and two faint rising lines.
 */
@Composable
private fun PlaceholderArtwork(
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.background(
            Brush.linearGradient(
                listOf(accent.copy(alpha = 0.55f), Color(0xFF171020), HitvBackground),
            ),
        ),
    ) {
        // All positions scale with the canvas. On a 144 × 216 poster, the center is (97.92, 64.8)
        // and the radius is 144 × 0.23 = 33.12, so the rings fall at about 44.7 and 54.6.
        val center = Offset(size.width * 0.68f, size.height * 0.30f)
        val radius = size.minDimension * 0.23f
        drawCircle(accent.copy(alpha = 0.28f), radius, center)
        drawCircle(accent.copy(alpha = 0.50f), radius * 1.35f, center, style = Stroke(1.dp.toPx()))
        drawCircle(Color.White.copy(alpha = 0.16f), radius * 1.65f, center, style = Stroke(1.dp.toPx()))
        // The line runs from 64% of the height on the left to 50% on the right, so it rises left
        // to right. The second line repeats this 6% lower.
        drawLine(
            color = accent.copy(alpha = 0.40f),
            start = Offset(0f, size.height * 0.64f),
            end = Offset(size.width, size.height * 0.50f),
            strokeWidth = 1.dp.toPx(),
        )
        drawLine(
            color = Color.White.copy(alpha = 0.10f),
            start = Offset(0f, size.height * 0.70f),
            end = Offset(size.width, size.height * 0.56f),
            strokeWidth = 1.dp.toPx(),
        )
    }
}

/**
 * The placeholder is drawn first and AsyncImage on top, both filling the box. While the image
 * loads, or when the url is null or fails, the placeholder shows through. contentDescription is
 * null because the title text nearby already names the item.
 */
@Composable
private fun CatalogArtwork(
    url: String?,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        PlaceholderArtwork(accent = accent, modifier = Modifier.matchParentSize())
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Always marks Home as selected, since selecting another item does not change screens here. Every
 * tap is reported through onDestinationClick.
 */
@Composable
private fun HitvBottomNavigation(
    onDestinationClick: (HomeDestination) -> Unit,
) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        // One item per HomeDestination entry, in declaration order. Icons carry no description
        // because the text label already names each item.
        HomeDestination.entries.forEach { destination ->
            NavigationBarItem(
                selected = destination == HomeDestination.Home,
                onClick = { onDestinationClick(destination) },
                icon = {
                    Icon(
                        painter = painterResource(destination.icon),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                },
                label = { Text(text = stringResource(destination.label)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.surfaceVariant,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
    }
}

/**
 * Shows the title's name, metadata and description in a scrollable body for long text. The Close
 * button and an outside dismiss both call onDismiss, which clears the stored id.
 */
@Composable
private fun TitleDetailsDialog(
    title: HomeTitle,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.home_details_close))
            }
        },
        title = { Text(text = title.name) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val metadataText = metadata(title)
                if (metadataText.isNotBlank()) {
                    Text(
                        text = metadataText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                title.description?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(text = description)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/**
 * Passes year (formatted through a string resource), genre and, optionally, the length label to
 * joinHomeMetadata in that order, with a localized separator. Callers skip the result when it is
 * blank.
 */
@Composable
private fun metadata(title: HomeTitle, includeLength: Boolean = true): String = joinHomeMetadata(
    title.year?.let { stringResource(R.string.home_metadata_year, it) },
    title.genre,
    if (includeLength) lengthLabel(title) else null,
    separator = stringResource(R.string.home_metadata_separator),
)

/**
 * Chooses the length text in order of preference: a non-blank preset length, then movie runtime,
 * then TV season count, otherwise null.
 */
@Composable
private fun lengthLabel(title: HomeTitle): String? {
    // This return leaves lengthLabel itself, because let is inline. A blank preset length falls
    // through to the catalog details.
    title.length?.takeIf { it.isNotBlank() }?.let { return it }
    return when (val details = title.catalogMetadata?.details) {
        is MovieCatalogDetails -> durationParts(details.runtimeMinutes)?.let { (hours, minutes) ->
            when {
                // For example, parts of (2, 5) give the hours-and-minutes form, (2, 0) the
                // hours-only form, and (0, 45) the minutes-only form. Parts of (0, 0) also land in
                // the minutes form, showing zero minutes.
                hours > 0 && minutes > 0 -> stringResource(
                    R.string.home_duration_hours_minutes,
                    hours,
                    minutes,
                )
                hours > 0 -> stringResource(R.string.home_duration_hours, hours)
                else -> stringResource(R.string.home_duration_minutes, minutes)
            }
        }
        is TvCatalogDetails -> details.seasonCount?.let { count ->
            pluralStringResource(R.plurals.home_seasons, count, count)
        }
        // Without catalog details, only a preset length can appear.
        null -> null
    }
}

/**
 * Status area shown between the header and the content. Each load state maps to its own message
 * and action, and a null load shows nothing.
 */
@Composable
private fun CatalogStatus(
    load: CatalogLoad?,
    empty: Boolean,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (load) {
            // First load with nothing to show yet.
            CatalogLoad.Loading -> {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
                Text(text = stringResource(R.string.catalog_loading))
            }
            is CatalogLoad.Failure -> {
                Text(
                    text = stringResource(
                        if (load.issue == CatalogIssue.NOT_CONFIGURED) {
                            R.string.catalog_not_configured
                        } else {
                            R.string.catalog_error
                        },
                    ),
                )
                Button(onClick = onRetry) {
                    Text(text = stringResource(R.string.catalog_retry))
                }
            }
            is CatalogLoad.Content -> {
                // The thin bar signals a background refresh while the existing content stays
                // visible.
                if (load.refreshing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Stale content is labeled as a failed refresh when an issue is attached, and as
                // plain cached data otherwise.
                if (load.stale) {
                    Text(
                        text = stringResource(
                            if (load.issue != null) {
                                R.string.catalog_refresh_failed
                            } else {
                                R.string.catalog_cached
                            },
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The empty message appears only for loaded content. Loading and Failure ignore
                // the empty flag.
                if (empty) {
                    Text(text = stringResource(R.string.catalog_empty))
                }
                // The Refresh button is hidden while a refresh is in progress, so this button
                // cannot start a second one during it.
                if (!load.refreshing) {
                    TextButton(onClick = onRetry) {
                        Text(text = stringResource(R.string.catalog_refresh))
                    }
                }
            }
            // No load state given: the column stays empty.
            null -> Unit
        }
    }
}

/**
 * Previews the screen at phone size with the default feed and no load state.
 */
@androidx.compose.ui.tooling.preview.Preview(name = "Phone", widthDp = 411, heightDp = 891)
@Composable
private fun HitvHomePreview() {
    HitvTheme {
        HitvHomeScreen()
    }
}
