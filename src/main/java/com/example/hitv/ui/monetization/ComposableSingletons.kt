/*
 * Holds fixed pieces of the provider unlock dialog's UI as composable lambdas kept in one internal
 * singleton, so each is a single shared instance instead of a new lambda at every use. Values with
 * a LazyItemScope receiver fit the item content of a lazy list, those with a RowScope receiver fit
 * a Row-based content slot such as a button's, and closeIcon takes no receiver. None take
 * parameters or share state, and all text is read from string resources during composition.
 */
package com.example.hitv.ui.monetization

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.hitv.R

// Static composable content reused by the provider unlock dialog.
internal object `ComposableSingletons$ProviderUnlockDialogKt` {
    /**
     * Shows the same text and Danger color as failedItem but passes no failureCode to Notice, so
     * the two differ only in that argument.
     */
    internal val sessionFailedItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
            text = stringResource(id = R.string.unlock_failed),
            color = Danger,
        )
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.monetization_close),
            color = AccentSoft,
        )
    }

    /**
     * The close label also serves as the content description, so screen readers announce the icon
     * with the same words as the visible close text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.locker_close),
            contentDescription = stringResource(id = R.string.monetization_close),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val openLinkButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.unlock_open),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val openOfferButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.unlock_open_offer),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Steps receives 1 here and 2 in offersStepItem; that value is the only difference between the
     * two items.
     */
    internal val chooseStepItem: @Composable LazyItemScope.() -> Unit = {
        Steps(activeStep = 1)
    }

    internal val offersStepItem: @Composable LazyItemScope.() -> Unit = {
        Steps(activeStep = 2)
    }

    internal val instructionsItem: @Composable LazyItemScope.() -> Unit = {
        Instructions()
    }

    /**
     * noOffersItem and unavailableItem use Muted while failedItem uses Danger, and each of the
     * three passes its own failureCode to Notice.
     */
    internal val noOffersItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
            text = stringResource(id = R.string.unlock_no_offers),
            color = Muted,
            failureCode = "provider_unlock_no_offers",
        )
    }

    internal val failedItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
            text = stringResource(id = R.string.unlock_failed),
            color = Danger,
            failureCode = "provider_unlock_error",
        )
    }

    internal val unavailableItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
            text = stringResource(id = R.string.unlock_unavailable),
            color = Muted,
            failureCode = "provider_unlock_unavailable",
        )
    }

    /**
     * Like sessionFailedItem, this passes no failureCode.
     */
    internal val expiredItem: @Composable LazyItemScope.() -> Unit = {
        Notice(
            text = stringResource(id = R.string.locker_modal_expired),
            color = Danger,
        )
    }

    /**
     * Zero horizontal padding keeps the row flush with the list edges, while 8dp above and below
     * plus 12dp between children separate the spinner from its label.
     */
    internal val checkingItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 0.dp,
                vertical = 8.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no progress argument this indicator is indeterminate and keeps spinning while
            // the item is shown.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Accent,
                strokeWidth = 2.dp,
            )
            Text(
                text = stringResource(id = R.string.unlock_checking),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * fillMaxWidth gives the text the whole width so TextAlign.Center has room to center it; a
     * text only as wide as its content would show no centering.
     */
    internal val attributionItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.unlock_attribution),
            color = Muted,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
