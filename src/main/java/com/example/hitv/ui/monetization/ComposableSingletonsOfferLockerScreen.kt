/*
 * Supplies fixed composable content for the offer locker screen: a close icon, button labels, a
 * dialog title and two list items, each reading only string or drawable resources. Each lambda is
 * stored once as a val of a singleton object, so callers get the same instance on every
 * recomposition rather than a new one. The receiver type decides where each fits: RowScope lambdas
 * go in row-based slots such as button bodies, LazyItemScope lambdas go in lazy list items, and
 * plain lambdas go in unscoped slots.
 */
package com.example.hitv.ui.monetization

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.hitv.R

internal object ComposableSingletonsOfferLockerScreen {
    /**
     * Fixed 20 dp icon whose content description reuses the close label, so accessibility services
     * announce it as close.
     */
    internal val `lambda$-261901067`: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.locker_close),
            contentDescription = stringResource(id = R.string.monetization_close),
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Intro text in bodySmall, with its colour taken from LockerMuted rather than from the theme.
     */
    internal val introItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.locker_modal_intro),
            color = LockerMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.locker_retry))
    }

    /**
     * Tests find the empty-list message by this tag string, so renaming the tag breaks those
     * lookups.
     */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.locker_empty),
            modifier = Modifier.testTag("locker_empty"),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Uses the same string as informationTitle, but centred and set in labelMedium for a button
     * body.
     */
    internal val informationButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.locker_modal_information),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    internal val `lambda$-248874497`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.monetization_check))
    }

    internal val `lambda$158152990`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.monetization_start),
            textAlign = TextAlign.Center,
        )
    }

    internal val `lambda$-557380203`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.locker_return),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Shows the same close text as the other close-label lambda, yet is a separate instance.
     */
    internal val `lambda$1802463595`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.monetization_close))
    }

    internal val informationTitle: @Composable () -> Unit = @Composable {
        Text(text = stringResource(id = R.string.locker_modal_information))
    }

    internal val `lambda$-1258650254`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.monetization_close))
    }
}
