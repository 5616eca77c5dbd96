/*
 * Holds fixed composable lambdas for the embed player's retry and back buttons, each showing one
 * localized label.
 */
package com.example.hitv.ui.embed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.hitv.R

// Button contents used by the embed player screen.
object `ComposableSingletons$EmbedPlayerActivityKt` {
    /**
     * Both are vals, so every access returns the same lambda instance.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.catalog_retry))
    }

    internal val backButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.embed_back))
    }
}
