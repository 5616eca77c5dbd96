/*
 * Draws each season as a clickable card with rounded corners that shows the season poster, name
 * and episode count. Tapping a card asks the view model to load that season's episodes.
 * SeasonItemContent takes the season at index i from the held list and wraps SeasonContent in a
 * Surface. SeasonClick carries the view model and the season into the click handler. Each card is
 * tagged with its season number for lookup in tests.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.hitv.R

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
        // The handler is remembered per view model and season, so the same click object is reused
        // across recompositions and is built again only when either value changes.
        val openSeason = remember(vm, season) { SeasonClick(vm, season) }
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

/**
 * Opens the season's episodes for the title shown in the details.
 */
internal class SeasonClick(
    private val vm: DiscoveryViewModel,
    private val season: SeasonSummary,
) : () -> Unit {
    /**
     * Only the season number is passed, so the other fields of the card have no effect on what is
     * loaded.
     */
    override fun invoke() = vm.loadSeason(season.number)
}

// Body of one season card: the season poster beside its name and episode count.
@Composable
internal fun SeasonContent(season: SeasonSummary) {
    // The row has a fixed height of 176 dp. The poster fills that height at 112 dp wide, and the
    // text column takes the remaining width through weight 1.
    Row(Modifier.fillMaxWidth().height(176.dp), verticalAlignment = Alignment.Top) {
        Artwork(season.posterPath, Modifier.width(112.dp).fillMaxHeight())
        Column(Modifier.weight(1f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A season without a name is labelled by its number.
            val seasonTitle = season.name ?: seasonName(season.number)
            Text(seasonTitle, maxLines = 1, fontWeight = FontWeight.Bold)
            // The episode line is left out when episodeCount is null. For a count of 8 it shows
            // "8", a space and then the localized label.
            season.episodeCount?.let { Text("$it ${stringResource(R.string.discover_episodes_label)}") }
        }
    }
}
