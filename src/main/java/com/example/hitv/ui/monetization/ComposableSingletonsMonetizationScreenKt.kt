/*
 * Supplies the fixed text content of the monetization screen as composable lambdas held in
 * object-level vals. Most take a RowScope receiver and only show one localized label. The two
 * LazyItemScope vals build the list's header card and footer. The last three have no receiver, so
 * they fit slots typed as a plain composable function.
 */
package com.example.hitv.ui.monetization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.hitv.R

// Shared content slots (button labels, header and footer) of the monetization screen.
internal object ComposableSingletonsMonetizationScreenKt {

    /**
     * Each val is built once when the object initializes, so every read returns the same lambda
     * instance. stringResource looks up the label at composition time, so the text follows the
     * current resources.
     */
    internal val `lambda$1614334608`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.discover_back),
        )
    }

    /**
     * Background comes before padding in the modifier chain, so the gradient and its 22.dp rounded
     * shape cover the 22.dp inset as well as the text. With the padding first, the gradient would
     * shrink to the text area. The two lines inside are spaced 10.dp apart.
     */
    internal val `lambda$708127674`: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    brush =
                        Brush.linearGradient(
                            listOf(
                                Color(0xFF39204F),
                                Color(0xFF181023),
                            ),
                        ),
                    shape = RoundedCornerShape(22.dp),
                )
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This is a literal rather than a string resource, so it stays the same in every
            // locale.
            Text(
                text = "HITV",
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                text = stringResource(R.string.monetization_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    internal val `lambda$_147815618`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_ad_load),
        )
    }

    internal val `lambda$380424831`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_ad_show),
        )
    }

    /**
     * This reuses the settings cancel string rather than a monetization one.
     */
    internal val `lambda$_1402369651`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_cancel),
        )
    }

    internal val `lambda$1436905729`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_play_sample),
        )
    }

    internal val `lambda$_111671826`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_skip),
        )
    }

    internal val `lambda$1196580025`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_privacy),
        )
    }

    internal val `lambda$_2117092002`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_start),
        )
    }

    internal val `lambda$_2080846571`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_view),
        )
    }

    internal val `lambda$_897780191`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_check),
        )
    }

    /**
     * This shows the same resource as `lambda$1436905729`, but it is a separate instance, so the
     * two are not equal by reference.
     */
    internal val `lambda$_1588851553`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_play_sample),
        )
    }

    /**
     * The footer uses the onSurfaceVariant color and the smaller bodySmall style, so it reads as
     * secondary to the header card above.
     */
    internal val `lambda$1805511767`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_footer),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val `lambda$_1737405023`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_close),
        )
    }

    /**
     * This has the same text as `lambda$_2080846571`, but has no RowScope receiver, so it can go
     * where a plain composable slot is expected.
     */
    internal val `lambda$175975994`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.monetization_view),
        )
    }

    internal val `lambda$1700685336`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.monetization_close),
        )
    }

    internal val `lambda$_2081127311`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.monetization_privacy),
        )
    }

    /**
     * This is the receiverless counterpart shown when the privacy label cannot be offered.
     */
    internal val `lambda$1230846608`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.monetization_privacy_unavailable),
        )
    }
}
