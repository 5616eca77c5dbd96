/*
 * Holds the home screen's fixed composable content as top-level lambda values: a screen preview,
 * snackbar styling, the list header item and button labels. Each lambda is stored once, so callers
 * that pass it as a content slot hand over the same instance on every recomposition.
 */
package com.example.hitv.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.hitv.R

/**
 * Renders the whole screen from sampleHomeFeed, so it needs no live catalog data.
 */
internal val homeScreenPreviewLambda: @Composable () -> Unit = {
    HitvHomeScreen(feed = sampleHomeFeed)
}

/**
 * Colors are read from whichever MaterialTheme is in effect where the snackbar is shown.
 */
internal val snackbarLambda: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        snackbarData = data,
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        contentColor   = MaterialTheme.colorScheme.onSurface,
        actionColor = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Used as a lazy list item, with 20dp horizontal padding on the header.
 */
internal val headerItemLambda: @Composable LazyItemScope.() -> Unit = {
    HitvHeader(modifier = Modifier.padding(horizontal = 20.dp))
}

/**
 * Labels resolve string resources during composition, so they follow the current configuration's
 * locale.
 */
internal val retryButtonLabelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.catalog_retry))
}

internal val refreshButtonLabelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.catalog_refresh))
}

/**
 * Unlike the other labels, this one sets titleMedium explicitly.
 */
internal val detailsButtonLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.home_details),
        style = MaterialTheme.typography.titleMedium
    )
}

internal val closeButtonLabelLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.home_close))
}
