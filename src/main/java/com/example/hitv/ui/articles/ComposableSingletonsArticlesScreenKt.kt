/*
 * Holds fixed composable lambdas as fields of one object, so each is built once when the object is
 * first accessed and then shared by every caller. Row-scoped lambdas place text, sometimes after
 * an icon and spacer, inside a row; lazy-item-scoped ones fill a list item by calling Loading or
 * SavedNotice. None reads state, so each draws the same content apart from resource lookups.
 */
package com.example.hitv.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.hitv.R

// Shared composable lambdas used by the articles screen.
object ComposableSingletonsArticlesScreenKt {

    internal val lambda1486155001: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.news_refresh))
    }

    internal val lambda1867211587: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val lambda1504356236: @Composable LazyItemScope.() -> Unit = {
        SavedNotice()
    }

    /**
     * Renders the same refresh text as lambda1486155001 but is a separate instance, so editing one
     * leaves the other unchanged.
     */
    internal val lambda58689027: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.news_refresh))
    }

    internal val lambda1489918765: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.news_load_more))
    }

    /**
     * Same content as lambda1867211587.
     */
    internal val lambda159134588: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * Same content as lambda1504356236.
     */
    internal val lambda62598971: @Composable LazyItemScope.() -> Unit = {
        SavedNotice()
    }

    /**
     * The icon has a null content description, so accessibility services read only the bold title
     * that follows.
     */
    internal val lambda1575179617: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.locker_lock),
            contentDescription = null,
            Modifier.size(20.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.unlock_result_title),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The icon has no content description, so the back text alone labels this row.
     */
    internal val lambda847947918: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.news_back))
    }

    internal val lambda1153792073: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.news_retry))
    }
}
