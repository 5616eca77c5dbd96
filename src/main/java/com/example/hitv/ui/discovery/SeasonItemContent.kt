package com.example.hitv.ui.discovery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.hitv.data.discovery.SeasonSummary

class SeasonItemContent(
    private val items: List<SeasonSummary>,
    private val vm: DiscoveryViewModel,
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        i: Int,
    ) {
        val season = items[i]
        // Keyed on both vm and season, so the click handler is rebuilt only when either changes
        // and stays the same object across other recompositions.
        val openSeason = remember(vm, season) { SeasonClick(vm, season) }
        // The test tag uses the season number, so two seasons with equal numbers share a tag.
        Surface(
            onClick = openSeason,
            modifier =
                Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .testTag("season_${season.number}"),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            SeasonContent(season)
        }
    }
}
