/*
 * Provides the fixed labels and icons of the watch screen as composable lambdas held in an object,
 * so each is allocated once and reused. Most take a RowScope receiver so they can fill button
 * content slots. Only backIcon and serverTitle have no receiver. Localized text is read through
 * stringResource at composition time.
 */
package com.example.hitv.ui.watch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.example.hitv.R

/** Stateless composable lambdas shared by the watch screen. */
internal object ComposableSingletonsWatchScreen {
    val exitFullscreenButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_exit_fullscreen))
    }

    /**
     * Uses the same drawable and description string as the history screen's back icon. The
     * description is the text accessibility services announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = stringResource(R.string.discover_back),
        )
    }

    val embedRoutingDemoButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.embed_routing_demo))
    }

    /**
     * This renders the same string as errorTryDemoButtonContent, but the two are separate values,
     * so either slot can change without touching the other.
     */
    val tryDemoButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_try_demo))
    }

    /**
     * Has no receiver, so it fits slots typed as a plain composable lambda, such as a dialog
     * title.
     */
    val serverTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.server_title))
    }

    val serverCloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.server_close))
    }

    val serverRefreshButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.server_refresh))
    }

    /**
     * Reuses the catalog's retry string rather than a watch-specific one.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.catalog_retry))
    }

    val errorTryDemoButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_try_demo))
    }

    val offlineSampleButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_offline_sample))
    }

    // Seek back by ten seconds
    val seekBackButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u221210")
    }

    // Seek forward by ten seconds
    val seekForwardButtonContent: @Composable RowScope.() -> Unit = {
        Text("+10")
    }

    /**
     * This label and the next one come from string resources, so they follow the device locale.
     */
    val previousButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_previous))
    }

    val nextButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_next))
    }

    val episodeErrorButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.watch_episode_error))
    }
}
