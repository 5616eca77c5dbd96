/*
 * Shared Compose pieces for the discovery screens: localized labels, artwork with a gradient
 * fallback, poster cards, small pills, a catalog status panel, a metadata line and a paging
 * footer. TitleCard builds its poster from Artwork and Pill. Artwork turns a path into a URL
 * through the LocalArtworkUrlResolver composition local, so a provider higher in the tree can
 * replace the URL logic. StatusPanel and PageFooter hold no state of their own: they read flags
 * passed in by the caller, choose one thing to draw, and send button presses back through the
 * given callbacks.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.hitv.R
import com.example.hitv.data.catalog.CatalogImages
import com.example.hitv.data.catalog.CatalogIssue
import com.example.hitv.data.discovery.Category
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogImageReference
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.MovieCatalogDetails
import com.example.hitv.model.catalog.TvCatalogDetails
import com.example.hitv.ui.home.durationParts
import java.text.NumberFormat

// Maps an image reference to a URL; the flag selects backdrop instead of poster sizing.
val LocalArtworkUrlResolver: ProvidableCompositionLocal<(CatalogImageReference, Boolean) -> String?> =
    staticCompositionLocalOf {
        { reference, backdrop -> if (backdrop) CatalogImages.backdrop(reference) else CatalogImages.poster(reference) }
    }

/**
 * The when is used as an expression, so it must cover every Category value for the code to
 * compile; a new category needs its own string resource here.
 */
@Composable
fun categoryLabel(category: Category): String = stringResource(
    when (category) {
        Category.TRENDING -> R.string.discover_trending
        Category.POPULAR -> R.string.discover_popular
        Category.TOP_RATED -> R.string.discover_top_rated
        Category.NOW_PLAYING -> R.string.discover_now_playing
        Category.UPCOMING -> R.string.discover_upcoming
        Category.AIRING_TODAY -> R.string.discover_airing_today
        Category.ON_THE_AIR -> R.string.discover_on_the_air
        Category.ARABIC -> R.string.discover_arabic
        Category.KOREAN -> R.string.discover_korean
        Category.TURKISH -> R.string.discover_turkish
        Category.INDIAN -> R.string.discover_indian
        Category.ANIME -> R.string.discover_anime
        Category.ANIMATION -> R.string.discover_animation
        Category.ACTION -> R.string.discover_action
        Category.COMEDY -> R.string.discover_comedy
        Category.HORROR -> R.string.discover_horror
        Category.FAMILY -> R.string.discover_family
        Category.KIDS -> R.string.discover_kids
        Category.CRIME -> R.string.discover_crime
        Category.REALITY -> R.string.discover_reality
        Category.DOCUMENTARY -> R.string.discover_documentary
    }
)

/**
 * Any type other than MOVIE, not only TV, gets the TV label.
 */
@Composable
fun typeLabel(type: MediaType): String =
    stringResource(if (type == MediaType.MOVIE) R.string.discover_movies else R.string.discover_tv)

@Composable
fun Artwork(path: String?, modifier: Modifier = Modifier, largeBackdrop: Boolean = false, onLoaded: () -> Unit = {}) {
    // Read from the composition local so a provider above this call can replace how references
    // become URLs.
    val resolveUrl = LocalArtworkUrlResolver.current
    // Paths that cannot form a valid reference load no image
    val model =
        path?.let { value -> runCatching { CatalogImageReference(value) }.getOrNull()?.let { resolveUrl(it, largeBackdrop) } }
    // The gradient and the faint letter are drawn underneath the image, so they stay visible while
    // the image loads and when the model is null.
    Box(
        modifier = modifier.background(
            Brush.linearGradient(
                listOf(
                    Color(0xFF352449),
                    Color(0xFF14101D),
                    Color(0xFF09070D)
                )
            )
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn before AsyncImage, so a loaded image covers this watermark completely.
        Text(
            text = "H",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.045f),
            fontSize = 96.sp,
            fontWeight = FontWeight.Black
        )
        // Crop fills the whole box without letterboxing; onLoaded runs only on a successful load,
        // never on a failure or a null model.
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            onSuccess = { onLoaded() }
        )
    }
}

/**
 * One clickable poster card; the accessibility click label includes the title text, and the test
 * tag uses the key's stableId so tests can find a specific card.
 */
@Composable
fun TitleCard(title: CatalogTitle, saved: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                role = Role.Button,
                onClickLabel = stringResource(R.string.home_open_details, title.title.text),
                onClick = onClick
            )
            .testTag("poster_${title.key.stableId}"),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // A 2:3 box gives a poster shape at any width; clip and border use the same 12dp shape so
        // the artwork and outline corners match.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
        ) {
            // A null poster path passes null on to Artwork, which then shows only its placeholder.
            Artwork(path = title.poster?.path, modifier = Modifier.matchParentSize())
            // Transparent over the top two thirds and darkening toward the bottom, so the Saved
            // pill in the bottom corner stays readable over bright artwork.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.7f)
                            )
                        )
                    )
            )
            Pill(
                text = typeLabel(title.mediaType),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
            )
            // Only saved titles get the second pill, placed at the bottom so it never overlaps the
            // type pill at the top.
            if (saved) Pill(
                text = stringResource(R.string.discover_saved),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
            )
        }
        // After the name, a year line appears only when a release or first-air date exists; the
        // release date wins, and its first four characters are the year, so "2019-05-03" shows as
        // 2019.
        Text(
            title.title.text,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        (title.releaseDate?.iso8601 ?: title.firstAirDate?.iso8601)?.take(4)?.let { year ->
            Text(
                text = stringResource(R.string.home_metadata_year, year.toInt()),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
fun Pill(text: String, modifier: Modifier = Modifier) {
    // Modifier order matters: clip before background rounds the fill, and padding after background
    // keeps the spacing inside the colored area.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xDD120E1B))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurface
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Callers pass the loading, issue and stale flags plus whether data is already on screen; the
 * panel decides which single message to show.
 */
@Composable
fun StatusPanel(
    loading: Boolean,
    issue: CatalogIssue?,
    stale: Boolean,
    hasData: Boolean,
    onRetry: () -> Unit
) {
    // May be null; in that case the permission issue falls back to the onRetry callback.
    val requestPermission = LocalCatalogPermissionRequest.current
    // Nothing to report
    if (!loading && issue == null && !stale) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The bar shows on every load, but the loading text only when nothing is on screen yet, so
        // a refresh over existing data shows just the bar.
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            if (!hasData) Text(
                stringResource(R.string.catalog_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Issues appear only after loading ends. While loading, control passes to the else-if
        // branch, so a stale notice can show under the progress bar.
        if (issue != null && !loading) Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Checked in order: permission issue, then any issue when data is on screen, then
                // not configured, then a generic error. For example, NOT_CONFIGURED with hasData
                // true shows the refresh-failed text.
                Text(
                    stringResource(
                        if (issue == CatalogIssue.LOCAL_NETWORK_PERMISSION) R.string.catalog_local_access
                        else if (hasData) R.string.catalog_refresh_failed
                        else if (issue == CatalogIssue.NOT_CONFIGURED) R.string.catalog_not_configured else R.string.catalog_error
                    )
                )
                // Goes to the permission request only when the issue is the permission one and a
                // request is available; every other case calls onRetry.
                TextButton(
                    if (issue == CatalogIssue.LOCAL_NETWORK_PERMISSION && requestPermission != null) requestPermission else onRetry
                ) {
                    Text(
                        stringResource(
                            if (issue == CatalogIssue.LOCAL_NETWORK_PERMISSION) R.string.catalog_allow_local_access else R.string.catalog_retry
                        )
                    )
                }
            }
        } else if (stale) Text(
            stringResource(R.string.catalog_cached),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun TitleMetadata(title: CatalogTitle) {
    // Uses the first configured locale, so the rating's decimal separator follows the device
    // language.
    val locale = LocalConfiguration.current.locales[0]
    // Parts are added in a fixed order: type, year, rating, then runtime or season count. Any part
    // without data is skipped.
    val parts = buildList {
        add(typeLabel(title.mediaType))
        (title.releaseDate ?: title.firstAirDate)?.let {
            add(
                stringResource(
                    R.string.home_metadata_year,
                    it.iso8601.take(4).toInt()
                )
            )
        }
        // At most one fraction digit is kept, so an average of 7.46 shows as 7.5 in an English
        // locale.
        title.rating?.average?.let {
            add(
                stringResource(
                    R.string.discover_rating,
                    NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }.format(it)
                )
            )
        }
        // Movies add a duration and TV titles a season count; durationParts may return null, and
        // then no duration is added.
        when (val details = title.details) {
            is MovieCatalogDetails -> durationParts(details.runtimeMinutes)?.let { (h, m) ->
                add(
                    when {
                        // The branch is chosen from the pair: (2, 15) gives the hours-and-minutes
                        // string, (2, 0) gives the hours-only string, and (0, 45) gives the
                        // minutes-only string.
                        h > 0 && m > 0 -> stringResource(
                            R.string.home_duration_hours_minutes,
                            h,
                            m
                        )

                        h > 0 -> stringResource(R.string.home_duration_hours, h)
                        else -> stringResource(R.string.home_duration_minutes, m)
                    }
                )
            }

            is TvCatalogDetails -> details.seasonCount?.let {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                add(
                    pluralStringResource(
                        R.plurals.home_seasons,
                        it,
                        it
                    )
                )
            }

            // Titles without details show only type, year and rating.
            null -> Unit
        }
    }
    // Parts are joined with a localized separator; a title with no date or rating shows just its
    // type label.
    Text(
        parts.joinToString(stringResource(R.string.home_metadata_separator)),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Placed at the end of a paged list; all the paging state comes from the PagedTitles passed in.
 */
@Composable
fun PageFooter(page: PagedTitles, onMore: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Order matters: a load in progress shows a spinner even when an earlier error or next
        // page exists. When none of the three cases applies, the footer stays empty, which marks
        // the end of the list.
        when {
            page.loadingMore -> CircularProgressIndicator(Modifier.size(28.dp))
            // The retry button uses the same onMore callback and test tag as the load-more button,
            // so both request the next page the same way.
            page.moreIssue != null -> {
                Text(stringResource(R.string.discover_page_error)); Button(
                onClick = onMore,
                modifier = Modifier.testTag("page_load_more"),
                content = ComposableSingletonsDiscoveryComponentsKt.retryButtonContent
            )
            }

            page.nextPage != null -> OutlinedButton(
                onClick = onMore,
                modifier = Modifier.testTag("page_load_more"),
                content = ComposableSingletonsDiscoveryComponentsKt.loadMoreButtonContent
            )
        }
    }
}
