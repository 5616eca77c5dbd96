package com.example.hitv.ui.monetization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.monetization.OfferProgress

internal val LockerMuted = Color(0xFFC4B9D2)
private val LockerGreen = Color(0xFFA7E9C3)

// Builds the scrollable body of the offer locker: language choices, the
// requested-title header, status, the offer entries, an optional note and the footer.
fun LazyListScope.lockerBodyItems(
    progress: OfferProgress?,
    verifying: Boolean,
    unlocked: Boolean,
    selectedLang: String,
    onLangSelected: (String) -> Unit,
    requestedTitle: String?,
    state: State<MonetizationState>,
    viewModel: MonetizationViewModel,
    launchingOfferId: MutableState<String?>,
    unlockedNote: String,
    confirmCoins: MutableState<String?>,
) {
    item { LanguageChoices(selectedLang, onLangSelected) }
    item { LockerHeader(unlocked, requestedTitle) }
    item { lockerIntroItem() }
    // Status row when loading failed, the progress is stale, or a reward is being verified.
    if (state.value.failed || progress != null && !progress.fresh || verifying) {
        // && binds tighter than ||, so staleness counts only for non-null progress. With no
        // progress, this row appears only on failure or during verification.
        item { lockerInfoItem(verifying, progress, viewModel, state) }
    }
    // Offers stay hidden while a reward is verifying. The empty placeholder shows only for loaded
    // progress with no offers.
    if (progress != null && !verifying) {
        if (progress.offers.isEmpty()) {
            item { lockerEmptyItem() }
        }
        // Keys must be unique within the list, or Compose throws at layout. Keying by id keeps
        // each entry's state with its offer when the list reorders.
        progress.offers.forEachIndexed { index, offer ->
            item(key = offer.id) { offerItem(offer, index, launchingOfferId) }
        }
    }
    // The note is added only once unlocked, between the offers and the footer.
    if (unlocked) {
        item { lockerNoteItem(unlockedNote) }
    }
    // The footer is always the last item, whatever the state.
    item { lockerFooterItem(confirmCoins) }
}

@Composable
private fun LockerHeader(unlocked: Boolean, requestedTitle: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(56.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFF513087), Color(0xFF2A1B40))),
                    RoundedCornerShape(18.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(if (unlocked) R.drawable.locker_check else R.drawable.locker_lock),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (unlocked) LockerGreen else Color(0xFFD9C6FF)
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                stringResource(R.string.locker_modal_title),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            // Falls back to the demo name when no title was requested.
            Text(
                requestedTitle ?: stringResource(R.string.watch_demo_name),
                modifier = Modifier.testTag("locker_requested_title"),
                color = LockerMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
