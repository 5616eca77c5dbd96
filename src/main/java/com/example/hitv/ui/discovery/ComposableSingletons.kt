/*
 * Holds ready-made composable lambdas as properties of a single object, so each one is built once
 * when the object loads and every read returns that same instance. Some are empty and draw
 * nothing; the rest draw a fixed label from a string resource, sometimes with an icon. Receiver
 * types decide where each one fits: RowScope lambdas go into button content rows, LazyItemScope
 * into a lazy list item, and plain ones into other slots.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.hitv.R
import com.example.hitv.data.playback.WatchContext
import com.example.hitv.model.MediaType

// Shared composable lambdas used by DiscoveryScreen.
object `ComposableSingletons$DiscoveryScreenKt` {
    /**
     * Draws nothing when given as a route slot, so the caller's layout stays empty there.
     */
    internal val emptySettingsRoute: @Composable () -> Unit = {
    }

    internal val emptyArticlesRoute: @Composable () -> Unit = {
    }

    /**
     * The WatchContext argument is accepted to match the slot's type but is never read.
     */
    internal val emptyWatchRoute: @Composable (WatchContext) -> Unit = {
    }

    internal val emptyWatchHistoryRoute: @Composable () -> Unit = {
    }

    /**
     * Lays out a 20dp icon, an 8dp gap and the news title. Its content description is null, so
     * accessibility services treat the icon as decoration and the text carries the meaning.
     */
    internal val newsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_news),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(id = R.string.news_title),
        )
    }

    /**
     * The label comes from typeLabel with MOVIE rather than from a string resource;
     * tvButtonContent passes TV, so the two buttons differ only in that argument.
     */
    internal val moviesButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = typeLabel(MediaType.MOVIE),
        )
    }

    internal val tvButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = typeLabel(MediaType.TV),
        )
    }

    internal val seeAllButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_see_all),
        )
    }

    /**
     * The LazyItemScope receiver lets this be placed as an item in a lazy list, shown with 20dp
     * padding when there is nothing in the catalog.
     */
    internal val emptyHomeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.catalog_empty),
            modifier = Modifier.padding(20.dp),
        )
    }

    internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.catalog_refresh),
        )
    }

    internal val detailsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.home_details),
        )
    }

    internal val allCategoriesLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_all_categories),
        )
    }

    internal val allGenresLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_all_genres),
        )
    }

    /**
     * The button's label is the genre error string itself.
     */
    internal val genreRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_genre_error),
        )
    }

    internal val resetFiltersButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_reset_filters),
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_search_hint),
        )
    }

    /**
     * Decorative search icon with no content description, so only the placeholder text describes
     * the field.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_search),
            contentDescription = null,
        )
    }

    internal val clearSearchButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_clear_search),
        )
    }

    internal val allTypesLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_all),
        )
    }

    internal val clearHistoryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.discover_clear_history),
        )
    }

    internal val myListRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.catalog_retry),
        )
    }

    /**
     * Empty footer slot that adds no content.
     */
    internal val emptyFooter: @Composable () -> Unit = {
    }
}
