package com.example.hitv.ui.monetization

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer
import com.example.hitv.data.monetization.OfferProgress

/**
 * Polite live region makes screen readers announce each step change without cutting off current
 * speech; step 1 with label "Install" reads "1/2 Install".
 */
internal fun SemanticsPropertyReceiver.stepSemantics(step: Int, label: String) {
    liveRegion = LiveRegionMode.Polite
    stateDescription = "$step/2 $label"
}

/**
 * Reading value here registers a read, so a caller running in composition recomposes when the
 * progress changes.
 */
internal fun lockerProgress(progress: State<Float>): Float = progress.value

private fun onCreate(model: MonetizationViewModel, progress: String) {
    model.create(progress)
}

private fun onPlay(model: MonetizationViewModel, onUnlock: () -> Unit) {
    model.play(onUnlock)
}

private fun dismissOffer(offer: MutableState<DemoOffer?>) { setOffer(offer, null) }

@Composable
private fun modalText(remote: Boolean, second: Boolean, offer: DemoOffer) {
    Text(
        if (remote) {
            stringResource(if (second) R.string.locker_modal_one else R.string.locker_modal_two)
        } else {
            offer.title
        },
    )
}

@Composable
private fun demoColumn(remote: Boolean, second: Boolean, offer: DemoOffer) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (remote) {
                stringResource(if (second) R.string.locker_demo_one_detail else R.string.locker_demo_two_detail)
            } else {
                // Falls back to the summary when requiredAction is empty or only whitespace.
                offer.requiredAction.ifBlank { offer.summary }
            },
        )
        Text(stringResource(R.string.locker_action))
        Text(stringResource(R.string.monetization_visits))
    }
}

@Composable
private fun closeButton(offer: MutableState<DemoOffer?>) {
    TextButton(
        onClick = { setOffer(offer, null) },
        modifier = Modifier.testTag("locker_dialog_close"),
    ) { Text(stringResource(R.string.close)) }
}

private fun hideInfo(visible: MutableState<Boolean>) { setVisible(visible, false) }

@Composable
private fun infoContent(progress: OfferProgress?) {
    // Scrolling keeps long translated text reachable when the column is taller than the available
    // space.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.locker_why))
        Text(stringResource(R.string.locker_steps))
        Text(stringResource(R.string.locker_privacy))
        Text(stringResource(R.string.locker_delay))
        // Session label and id appear only once progress exists; with null, just the four
        // explanation texts show.
        progress?.let {
            Text(
                stringResource(R.string.monetization_session),
                style = MaterialTheme.typography.labelSmall,
            )
            // Test tag lets UI tests locate the session id text.
            Text(
                it.session.id,
                modifier = Modifier.testTag("locker_session_id"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun infoCloseButton(visible: MutableState<Boolean>) {
    TextButton(
        onClick = { hideInfo(visible) },
        modifier = Modifier.testTag("locker_information_close"),
    ) { Text(stringResource(R.string.close)) }
}
