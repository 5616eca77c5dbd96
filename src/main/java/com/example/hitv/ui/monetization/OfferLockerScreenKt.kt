/*
 * Builds the offer-locker modal in Compose: a header with a close button, a list whose items come
 * from lockerBodyItems, and a footer with step status, a progress bar, one main action, an expiry
 * countdown and a disclosure. LockerBody takes its changing values as State objects and reads them
 * itself, and its buttons forward to MonetizationViewModel (create, play) or to
 * LockerRefreshAction2. The smaller composables build dialog pieces: offer text, a detail column,
 * info content and close buttons. Each close button dismisses its dialog by writing to a
 * MutableState that the caller owns.
 */
package com.example.hitv.ui.monetization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer
import com.example.hitv.data.monetization.OfferProgress
import java.util.Locale

/**
 * Shared with other files in the module, while LockerGreen stays private because only the unlocked
 * status text uses it.
 */
internal val LockerPurple = Color(0xFF8B5CF6)
internal val LockerMuted = Color(0xFFC4B9D2)
private val LockerGreen = Color(0xFFA7E9C3)

/**
 * The caller passes State objects, and the by-delegates below read them inside this composable, so
 * a change to any of them recomposes this body.
 */
@Composable
internal fun LockerBody(
    model: MonetizationViewModel,
    state: State<MonetizationState>,
    progress: OfferProgress?,
    offerId: String,
    requestedServer: String?,
    requestedTitle: String?,
    statusText: String,
    completedSteps: Int,
    unlocked: Boolean,
    allOffersMode: Boolean,
    selectedOffer: MutableState<DemoOffer?>,
    lockerMessageShown: MutableState<Boolean>,
    progressFractionState: State<Float>,
    progressColorState: State<Color>,
    expiryState: State<Long?>,
    onOpenOffer: (String) -> Unit,
    onPlay: () -> Unit,
    onBack: () -> Unit,
) {
    val uiState by state
    val progressFraction by progressFractionState
    val progressColor by progressColorState
    val expirySeconds by expiryState

    Column {
        // Modal header: HITV · Simulation · ×
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("HITV", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.locker_modal_simulation),
                modifier = Modifier.weight(1f),
                color = Color(0xFFCEB5FF),
                style = MaterialTheme.typography.labelSmall,
            )
            IconButton(onClick = onBack, modifier = Modifier.testTag("locker_back")) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.button_back))
            }
        }

        // weight(1f, fill = false) lets the list shrink to its content but never take more than
        // the height left after the header and footer, so the footer stays on screen when the list
        // is long.
        LazyColumn(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .testTag("offer_locker_screen"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The helper extends the LazyColumn's own scope, so it can emit items into this list.
            lockerBodyItems(progress, allOffersMode, unlocked, offerId, onOpenOffer, requestedTitle, state, model, selectedOffer, requestedServer, lockerMessageShown)
        }
        HorizontalDivider(color = Color(0xFF34263F))

        // Footer: status, progress fraction, single full-width action, expiry, disclosure.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1C1429))
                .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The merged semantics make a screen reader announce step changes politely, for
            // example completedSteps 1 with status "Waiting" is read as "1/2 Waiting".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { stepSemantics(completedSteps, statusText) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    statusText,
                    modifier = Modifier.weight(1f).testTag("locker_status"),
                    color = if (unlocked) LockerGreen else LockerMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The denominator is fixed at 2, and completedSteps is shown as given, with no
                // clamping.
                Text(
                    "$completedSteps/2",
                    modifier = Modifier.testTag("locker_progress"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // While the model is busy an indeterminate bar replaces the determinate one, so
            // progressFraction and progressColor only show when the model is idle.
            if (uiState.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(4.dp).testTag("locker_loading"), color = LockerPurple, trackColor = Color(0xFF382749))
            } else {
                // The fraction is passed as a lambda, so the indicator reads it when it draws
                // rather than when this composable runs.
                LinearProgressIndicator(progress = { progressFraction }, modifier = Modifier.fillMaxWidth().height(4.dp), color = progressColor, trackColor = Color(0xFF382749))
            }
            // Verify appears only for a single offer that has progress and is not yet unlocked,
            // and it is disabled while a request is busy.
            if (progress != null && !allOffersMode && !unlocked) {
                Button(
                    onClick = LockerRefreshAction2(model),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("locker_verify"),
                    enabled = !uiState.busy,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = LockerPurple),
                ) { Text(stringResource(R.string.locker_modal_verify)) }
            }
            // && binds tighter than ||, so this reads (no progress and not failed) or
            // allOffersMode. In all-offers mode Start always wins, even when progress exists. With
            // no progress, a failed state and single-offer mode, neither Start nor Play is shown.
            if (progress == null && !uiState.failed || allOffersMode) {
                Button(
                    onClick = { onCreate(model, offerId) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("locker_start"),
                    enabled = !uiState.busy,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = LockerPurple),
                ) { Text(stringResource(R.string.locker_modal_start)) }
            } else if (progress != null && unlocked) {
                // This branch is reached only outside all-offers mode, when progress exists and
                // the offer is unlocked.
                Button(
                    onClick = { onPlay(model, onPlay) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("locker_play"),
                    enabled = unlocked && !uiState.busy,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = LockerPurple),
                ) { Text(stringResource(R.string.locker_modal_play)) }
            }
            // Expiry is hidden in all-offers mode. Seconds are shown as minutes:seconds with
            // Locale.ROOT so the digits stay ASCII, for example 125 becomes "2:05".
            expirySeconds?.takeUnless { allOffersMode }?.let { seconds ->
                Text(
                    stringResource(R.string.locker_modal_expiry, String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)),
                    modifier = Modifier.align(Alignment.CenterHorizontally).testTag("locker_expiry"),
                    color = LockerMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                stringResource(R.string.locker_modal_disclosure),
                modifier = Modifier.fillMaxWidth(),
                color = LockerMuted,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Marks the node as a polite live region and sets its state text to "<step>/2 <label>", so
 * assistive services report changes without interrupting current speech.
 */
internal fun SemanticsPropertyReceiver.stepSemantics(step: Int, label: String) {
    liveRegion = LiveRegionMode.Polite
    stateDescription = "$step/2 $label"
}

/**
 * Reads the current value once, so a caller that runs in composition subscribes to this State.
 */
internal fun lockerProgress(progress: State<Float>): Float = progress.value

/**
 * The parameter named progress carries the offer id that LockerBody's Start button passes in.
 */
private fun onCreate(model: MonetizationViewModel, progress: String) {
    model.create(progress)
}

/**
 * Called by the Play button with LockerBody's onPlay callback, which is handed on to model.play.
 */
private fun onPlay(model: MonetizationViewModel, onUnlock: () -> Unit) {
    model.play(onUnlock)
}

/**
 * Setting the selected offer to null is the only dismissal path shown here, and closeButton uses
 * it.
 */
private fun dismissOffer(offer: MutableState<DemoOffer?>) { offer.value = null }

@Composable
internal fun modalText(isKnownOffer: Boolean, isLightLab: Boolean, offer: DemoOffer) {
    Text(
        if (isKnownOffer) {
            stringResource(if (isLightLab) R.string.locker_modal_one else R.string.locker_modal_two)
        } else {
            offer.title
        },
    )
}

@Composable
internal fun demoColumn(isKnownOffer: Boolean, isLightLab: Boolean, offer: DemoOffer) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (isKnownOffer) {
                stringResource(if (isLightLab) R.string.locker_demo_one_detail else R.string.locker_demo_two_detail)
            } else {
                offer.requiredAction.ifBlank { offer.summary }
            },
        )
        Text(stringResource(R.string.locker_action))
        Text(stringResource(R.string.monetization_visits))
    }
}

@Composable
internal fun closeButton(offer: MutableState<DemoOffer?>) {
    TextButton(
        onClick = { dismissOffer(offer) },
        modifier = Modifier.testTag("locker_dialog_close"),
    ) { Text(stringResource(R.string.close)) }
}

/**
 * Passes false to setLockerBodyFlag for the visibility flag the caller supplies.
 */
private fun hideInfo(visible: MutableState<Boolean>) { setLockerBodyFlag(visible, false) }

@Composable
internal fun infoContent(progress: OfferProgress?) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.locker_why))
        Text(stringResource(R.string.locker_steps))
        Text(stringResource(R.string.locker_privacy))
        Text(stringResource(R.string.locker_delay))
        progress?.let {
            Text(
                stringResource(R.string.monetization_session),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                it.session.id,
                modifier = Modifier.testTag("locker_session_id"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun infoCloseButton(visible: MutableState<Boolean>) {
    TextButton(
        onClick = { hideInfo(visible) },
        modifier = Modifier.testTag("locker_information_close"),
    ) { Text(stringResource(R.string.close)) }
}
