/*
 * Renders a scrolling screen that pairs an optional rewarded test ad with a list of offers whose
 * verification unlocks sample playback. Offer data comes from model.state and ad progress from
 * model.rewarded.state. Both are collected as Compose state, so each change recomposes the cards
 * and decides which buttons appear. Ad work is split between an ad manager, which prepares, shows
 * and cancels ads against the Activity, and model.rewarded, which tracks the phase; the screen's
 * cancel paths call both. A lifecycle observer and the effect's disposal stop ad work when the
 * screen stops or leaves composition.
 */
package com.example.hitv.ui.monetization

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.hitv.R
import com.example.hitv.data.monetization.AdPhase
import com.example.hitv.data.monetization.NativeTestAds
import com.example.hitv.data.monetization.TestAdsFactory

/**
 * Entry composable for the screen. adsOverride, when given, replaces the manager built by
 * TestAdsFactory, which lets callers supply their own NativeTestAds instance; onSample is the
 * action every play, skip and reward button leads to.
 */
@Composable
fun MonetizationScreen(
    model: MonetizationViewModel,
    onSample: () -> Unit,
    onBack: () -> Unit,
    adsOverride: NativeTestAds? = null,
) {
    // Read through .value inside the layout so that a new emission recomposes the parts that
    // depend on busy, failed, expired or progress.
    val state = model.state.collectAsState()
    // Phase of the rewarded ad flow, which picks the status text and which of the load, show,
    // cancel and reward buttons are visible.
    val rewarded = model.rewarded.state.collectAsState()
    // Null when the hosting context is not an Activity; the load, show and privacy actions then do
    // nothing, and the load button stays disabled.
    val activity = LocalContext.current as? Activity
    // Keyed on activity and adsOverride, so a change of either builds a new manager. The
    // DisposableEffect below is keyed on the manager, so the old one is cancelled in onDispose
    // before the new observer is registered.
    val adManager = remember(activity, adsOverride) { adsOverride ?: TestAdsFactory.create() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Language code of the first configured locale, passed to model.create when a new offer
    // session is started.
    val language = LocalConfiguration.current.locales[0].language
    // Consent survives configuration changes and saved-state restoration because it uses
    // rememberSaveable; selectedOffer and privacyMessage use plain remember and reset to null and
    // false when the screen is recreated.
    val consent = rememberSaveable { mutableStateOf(false) }
    val selectedOffer = remember { mutableStateOf<String?>(null) }
    val privacyMessage = remember { mutableStateOf(false) }
    // Intercepts system back for as long as this screen is composed and routes it to the same
    // onBack as the header button.
    BackHandler { onBack() }

    // Runs load once per model instance; a recomposition with the same model does not reload.
    LaunchedEffect(model) { model.load() }
    // Registers a lifecycle observer for as long as this adManager and lifecycle pair is in use,
    // so leaving the app or the screen does not leave an ad request running.
    DisposableEffect(adManager, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Pending offer work is cancelled on every stop, whatever the ad phase.
                model.cancelPending()
                // An ad in SHOWING is exempt, so a stop while it is displayed leaves both the
                // manager and the rewarded phase as they are; any other phase clears both.
                if (model.rewarded.state.value.phase != AdPhase.SHOWING) {
                    adManager.cancel()
                    model.rewarded.cancel()
                }
            }
        }
        lifecycle.addObserver(observer)
        // Unlike the ON_STOP path, disposal cancels the ad regardless of phase, since the manager
        // instance is being dropped or the screen is leaving composition.
        onDispose {
            lifecycle.removeObserver(observer)
            adManager.cancel()
            model.rewarded.cancel()
        }
    }

    Surface(
        Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .testTag("monetization_screen"),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Header row: back button followed by the screen title.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("monetization_back"),
                    ) { Text(stringResource(R.string.vod_back)) }
                    Text(
                        stringResource(R.string.monetization_title),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
            // Static card stating that monetization is off, with its description.
            item {
                PreviewCard {
                    Text(
                        stringResource(R.string.monetization_disabled),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(stringResource(R.string.monetization_description))
                }
            }
            // Rewarded test-ad card. Its controls depend on the consent checkbox and on the
            // current AdPhase.
            item {
                PreviewCard {
                    Text(
                        stringResource(R.string.monetization_ad_title),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(stringResource(R.string.monetization_ad_description))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = consent.value,
                            onCheckedChange = { checked ->
                                consent.value = checked
                                if (!checked) {
                                    adManager.cancel()
                                    model.rewarded.cancel()
                                }
                            },
                            modifier = Modifier.testTag("test_ads_agree"),
                        )
                        Text(
                            stringResource(R.string.monetization_ad_consent),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Text(
                        when (rewarded.value.phase) {
                            AdPhase.CONSENT -> stringResource(R.string.monetization_consent_loading)
                            AdPhase.CONSENT_BLOCKED -> stringResource(R.string.monetization_consent_blocked)
                            AdPhase.LOADING -> stringResource(R.string.monetization_ad_loading)
                            AdPhase.FAILED -> stringResource(R.string.monetization_ad_failed)
                            AdPhase.READY -> stringResource(R.string.monetization_ad_ready)
                            AdPhase.SHOWING -> stringResource(R.string.monetization_ad_showing)
                            AdPhase.REWARDED -> stringResource(R.string.monetization_ad_rewarded)
                            AdPhase.CANCELLED -> stringResource(R.string.monetization_cancelled)
                            AdPhase.DISABLED -> stringResource(R.string.monetization_disabled)
                            else -> stringResource(R.string.monetization_optional)
                        },
                        modifier = Modifier.testTag("test_ads_status"),
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // Indeterminate bar while consent is being gathered or the ad is loading.
                    if (rewarded.value.phase in setOf(AdPhase.CONSENT, AdPhase.LOADING)) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Hidden while a request is in flight or an ad is on screen, so a second load
                    // cannot start over the first. It stays visible in READY, FAILED, REWARDED and
                    // the other phases, and is enabled only with consent ticked and an Activity
                    // present.
                    if (rewarded.value.phase !in setOf(AdPhase.CONSENT, AdPhase.LOADING, AdPhase.SHOWING)) {
                        Button(
                            onClick = {
                                if (activity != null) {
                                    // begin() hands back a token for this attempt. Every event
                                    // that prepare reports is forwarded to model.rewarded.event
                                    // together with that token.
                                    val token = model.rewarded.begin()
                                    adManager.prepare(activity) { model.rewarded.event(token, it) }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("test_ads_load"),
                            enabled = consent.value && activity != null,
                        ) { Text(stringResource(R.string.monetization_ad_load)) }
                    }
                    // Show appears only once an ad is READY. adManager.show runs only when
                    // model.rewarded.show() returns true, so the model can refuse the transition.
                    if (rewarded.value.phase == AdPhase.READY) {
                        Button(
                            onClick = {
                                if (activity != null && model.rewarded.show()) adManager.show(activity)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("test_ads_show"),
                        ) { Text(stringResource(R.string.monetization_ad_show)) }
                    }
                    // Cancel is offered while an ad is pending or ready, but not once SHOWING; it
                    // clears the manager first, then the rewarded phase.
                    if (rewarded.value.phase in setOf(AdPhase.CONSENT, AdPhase.LOADING, AdPhase.READY)) {
                        TextButton(
                            onClick = {
                                adManager.cancel()
                                model.rewarded.cancel()
                            },
                            modifier = Modifier.testTag("test_ads_cancel"),
                        ) { Text(stringResource(R.string.monetization_cancel)) }
                    }
                    // Extra play button that appears only after the reward is earned. It calls the
                    // same onSample as the skip button below.
                    if (rewarded.value.phase == AdPhase.REWARDED) {
                        Button(
                            onClick = onSample,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("test_ads_reward_play"),
                        ) { Text(stringResource(R.string.monetization_ad_sample)) }
                    }
                    // Always visible, so sample playback never depends on watching an ad or giving
                    // consent.
                    OutlinedButton(
                        onClick = onSample,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("test_ads_skip"),
                    ) { Text(stringResource(R.string.monetization_ad_skip)) }
                    // Opens the privacy options. Any ad work is cancelled first, so the privacy
                    // flow never runs alongside a load or a ready ad.
                    TextButton(
                        onClick = {
                            if (activity != null) {
                                adManager.cancel()
                                model.rewarded.cancel()
                                // The callback's boolean is inverted: a false result sets
                                // privacyMessage and opens the privacy-required dialog, while true
                                // leaves it closed.
                                adManager.privacy(activity) { privacyMessage.value = !it }
                            }
                        },
                        modifier = Modifier.testTag("test_ads_privacy"),
                    ) { Text(stringResource(R.string.monetization_privacy)) }
                }
            }
            // Offer card: starts or refreshes a session, lists its offers and unlocks playback
            // once progress allows it.
            item {
                PreviewCard {
                    Text(
                        stringResource(R.string.monetization_offers_title),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(stringResource(R.string.monetization_offers_description))
                    // Bar shown while the model is busy; the start and refresh buttons and the
                    // play button are disabled during the same period.
                    if (state.value.busy) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // A failure with an expired session shows the expiry text; any other failure
                    // shows the generic offers error.
                    if (state.value.failed) {
                        Text(
                            stringResource(
                                if (state.value.expired) R.string.monetization_expired else R.string.monetization_offers_failed,
                            ),
                            modifier = Modifier.testTag("offers_error"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    val progress = state.value.progress
                    // A new session can be started when there is none or the current one has expired
                    if (progress == null || state.value.expired) {
                        // Sends the device language with the request, and stays disabled while a
                        // request is busy so a session cannot be started twice.
                        Button(
                            onClick = { model.create(language) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("offers_start"),
                            enabled = !state.value.busy,
                        ) { Text(stringResource(R.string.monetization_offers_start)) }
                    }
                    if (progress != null) {
                        Text(
                            stringResource(R.string.monetization_progress, progress.verified),
                            modifier = Modifier.testTag("offers_progress"),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            stringResource(R.string.monetization_session),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Raw session id shown beneath its label, tagged so it can be read back by
                        // id.
                        Text(
                            progress.session.id,
                            modifier = Modifier.testTag("offers_session_id"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // One card per offer in list order; the index drives the displayed number
                        // and offer.id drives both test tags.
                        progress.offers.forEachIndexed { index, offer ->
                            Surface(
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("offer_${offer.id}"),
                                shape = RoundedCornerShape(16.dp),
                                color = Color(0xFF291B3C),
                            ) {
                                Column(
                                    Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Numbers offers from one in at least two digits: index 0
                                    // shows "01", index 9 shows "10".
                                    Text(
                                        "${index + 1}".padStart(2, '0'),
                                        color = Color(0xFFBB8AFF),
                                        style = MaterialTheme.typography.headlineSmall,
                                    )
                                    Text(
                                        offer.title,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(offer.summary, style = MaterialTheme.typography.bodyMedium)
                                    // Each offer shows verified or pending from its own flag.
                                    Text(
                                        stringResource(
                                            if (offer.verified) R.string.monetization_verified else R.string.monetization_pending,
                                        ),
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                    // Stores the summary rather than the offer, which is all the
                                    // dialog below needs to display.
                                    TextButton(
                                        onClick = { selectedOffer.value = offer.summary },
                                        modifier = Modifier.testTag("offer_view_${offer.id}"),
                                    ) { Text(stringResource(R.string.monetization_offer_view)) }
                                }
                            }
                        }
                        // Asks the model to reload progress for the current session; disabled
                        // while a request is busy.
                        OutlinedButton(
                            onClick = { model.refresh() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("offers_refresh"),
                            enabled = !state.value.busy,
                        ) { Text(stringResource(R.string.monetization_offers_refresh)) }
                        // Playback through the model needs progress.unlocked and no busy or failed
                        // state; the model receives onSample to call on its side.
                        Button(
                            onClick = { model.play(onSample) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("offers_play"),
                            enabled = progress.unlocked && !state.value.busy && !state.value.failed,
                        ) { Text(stringResource(R.string.monetization_offers_play)) }
                    }
                }
            }
            // Closing card with the legal note, a divider and the billing note.
            item {
                PreviewCard {
                    Text(
                        stringResource(R.string.monetization_legal),
                        modifier = Modifier.testTag("monetization_legal"),
                    )
                    // Fixed progress of 1f draws a full-width line in the outline colour, used
                    // here as a divider between the legal and billing text.
                    LinearProgressIndicator(
                        progress = { 1f },
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.outline,
                    )
                    Text(stringResource(R.string.monetization_billing))
                }
            }
        }
    }

    // Offer dialog stays open while a summary is stored. Both the close button and dismissal clear
    // it to null, and its text appends the visits note after a blank line.
    if (selectedOffer.value != null) {
        AlertDialog(
            onDismissRequest = { selectedOffer.value = null },
            confirmButton = {
                TextButton(
                    onClick = { selectedOffer.value = null },
                    modifier = Modifier.testTag("offer_dialog_close"),
                ) { Text(stringResource(R.string.detail_close)) }
            },
            title = { Text(stringResource(R.string.monetization_unavailable)) },
            text = { Text(selectedOffer.value + "\n\n" + stringResource(R.string.monetization_visits)) },
        )
    }
    // Privacy-required dialog raised by a false privacy result. Closing or dismissing it resets
    // the flag.
    if (privacyMessage.value) {
        AlertDialog(
            onDismissRequest = { privacyMessage.value = false },
            confirmButton = {
                TextButton(
                    onClick = { privacyMessage.value = false },
                ) { Text(stringResource(R.string.detail_close)) }
            },
            title = { Text(stringResource(R.string.monetization_privacy)) },
            text = { Text(stringResource(R.string.monetization_privacy_required)) },
        )
    }
}

/**
 * Shared card container: a rounded surface in the theme's surface colour holding a full-width
 * padded column, with 12 dp between children. The content lambda runs in ColumnScope, which is why
 * callers can use Modifier.weight on children.
 */
@Composable
private fun PreviewCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}
