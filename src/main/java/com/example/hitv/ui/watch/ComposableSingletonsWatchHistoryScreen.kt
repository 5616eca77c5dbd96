/*
 * Holds the fixed parts of the watch history screen as composable lambdas stored in an object.
 * Each lambda is built once, and callers reuse the same instance instead of creating a new one on
 * every composition. Text comes from string resources, which are read when the lambda is composed.
 */
package com.example.hitv.ui.watch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.example.hitv.R

/** Stateless composable lambdas shared by the watch history screen. */
internal object ComposableSingletonsWatchHistoryScreen {
    /**
     * The RowScope receiver matches a Material3 Button's content slot, so this can be passed
     * straight in as button content.
     */
    val historyButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_history))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = stringResource(R.string.discover_back),
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed as the content of a lazy list item.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * Takes the theme's error color, so the message follows the active color scheme.
     */
    val storageErrorItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.watch_storage_error),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The test tag gives UI tests a stable handle on the empty state that does not depend on the
     * localized text.
     */
    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.watch_history_empty),
            modifier = Modifier.testTag("watch_history_empty"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val markWatchedButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_mark_watched))
    }
}
