/*
 * Turns a MetadataSource into a short localized label in the theme's primary colour, and shows
 * nothing for UNKNOWN.
 */
package com.example.hitv.ui.discovery

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.example.hitv.R
import com.example.hitv.data.discovery.MetadataSource

@Composable
fun MetadataSourceLabel(source: MetadataSource) {
    val text = when (source) {
        MetadataSource.TMDB_LIVE -> stringResource(R.string.live_source_live)
        MetadataSource.TMDB_CACHE -> stringResource(R.string.live_source_cache)
        MetadataSource.SAVED_CATALOG -> stringResource(R.string.live_source_saved)
        MetadataSource.OFFLINE_CACHE -> stringResource(R.string.live_source_offline)
        // Returning here leaves the composable before Text, so UNKNOWN emits no UI at all.
        MetadataSource.UNKNOWN -> return
    }
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.testTag("metadata_source_${source.name}"),
    )
}
