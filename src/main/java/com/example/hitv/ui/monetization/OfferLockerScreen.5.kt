package com.example.hitv.ui.monetization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer
import com.example.hitv.data.monetization.OfferProgress

// The locker's list items: the error and retry row, the offer entries,
// the selected-server row and the information button.
private val LockerGreen = Color(0xFFA7E9C3)

@Composable
private fun LazyItemScope.LockerErrorItem(expired: Boolean, progress: OfferProgress?, model: MonetizationViewModel, state: State<MonetizationState>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Expiry takes precedence over stale progress, and stale progress (not fresh) takes
        // precedence over the generic offers-failed text.
        val message = when {
            expired -> R.string.monetization_expired
            progress != null && !progress.fresh -> R.string.locker_offline
            else -> R.string.monetization_offers_failed
        }
        Text(stringResource(message), Modifier.testTag("locker_error"), color = Color(0xFFFFC1CC), style = MaterialTheme.typography.bodySmall)
        // Retry is offered only when not expired.
        if (!expired) {
            // Keyed on model, so the bound reference stays the same object across recompositions
            // until the view model changes.
            val retry = remember(model) { model::retry }
            // The button is disabled while busy, so retry cannot be pressed again during a pending
            // attempt.
            val busy = currentState(state).busy
            TextButton(onClick = retry, modifier = Modifier.testTag("locker_retry"), enabled = !busy) { lockerRetryLabel() }
        }
    }
}

@Composable
private fun LazyItemScope.LockerOfferItem(offer: DemoOffer, index: Int, state: MutableState<DemoOffer?>) {
    // The click lambda is rebuilt only when the offer changes.
    val onClick = remember(offer) { { selectOffer(state, offer) } }
    // The card gets a one-based number, e.g. index 0 is shown as 1.
    OfferCard(offer, index + 1, onClick)
}

@Composable
private fun LazyItemScope.LockerServerRow(server: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF192B25), RoundedCornerShape(14.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, since the text beside the icon carries the meaning.
        Icon(painterResource(R.drawable.locker_check), null, Modifier.size(20.dp), tint = LockerGreen)
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.locker_modal_verified), color = LockerGreen, style = MaterialTheme.typography.labelLarge)
            // A null server shows the server title string instead.
            Text("${stringResource(R.string.locker_selected_server)}: ${server ?: stringResource(R.string.locker_server_title)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun LazyItemScope.LockerInformationButton(state: MutableState<Boolean>) {
    val onClick = remember(state) { { setShowInformation(state, true) } }
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("locker_information"),
        contentPadding = PaddingValues(horizontal = 4.dp)
    ) { lockerInformationLabel() }
}
