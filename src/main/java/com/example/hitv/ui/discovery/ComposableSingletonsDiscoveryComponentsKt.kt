/*
 * Provides two fixed button-content lambdas, each showing a single Text whose label comes from a
 * string resource, so buttons can take a shared RowScope slot instead of an inline lambda.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.hitv.R

/**
 * Both vals are built once, when the object is first used, so every caller gets the same lambda
 * instance.
 */
internal object ComposableSingletonsDiscoveryComponentsKt {
    // Content of the "load more" outlined button.
    val loadMoreButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(id = R.string.discover_load_more)
        )
    }

    // Content of the retry button.
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(id = R.string.catalog_retry)
        )
    }
}
