package com.example.hitv.ui.monetization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer
import com.example.hitv.data.monetization.ProviderUnlocks
import com.example.hitv.data.monetization.WatchProvider
import com.example.hitv.model.MediaKey
import com.example.hitv.ui.discovery.Artwork
import java.util.Locale

internal val Danger = Color(0xFFFFC1CC)
internal val Muted = LockerMuted
internal val Accent = LockerPurple
internal val AccentSoft = Color(0xFFCEB5FF)

// Composable lambdas here all capture something: capture-free content belongs in
// `ComposableSingletons$ProviderUnlockDialogKt` (ComposableSingletons.kt), because the Compose
// compiler would otherwise emit a second class of that name for this file.

/**
 * Offer wall for one title: checks availability, starts an offer session, lists its offers and
 * shows the watch providers only after the backend reports the session unlocked.
 */
@Composable
fun ProviderUnlockDialog(
    service: ProviderUnlocks,
    subject: MediaKey,
    title: String,
    posterPath: String?,
    onDismiss: () -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    // The backend takes a two-letter region; a locale without one (or with a numeric region such
    // as "419") asks for "US".
    val country = locale.country.takeIf { it.matches(Regex("[A-Z]{2}")) } ?: "US"
    val scope = rememberCoroutineScope()
    val controller = remember(service, subject, country) { ProviderUnlockController(service, subject, country, scope) }
    val retry = remember(controller) { ProviderUnlockLoadAction(controller) }
    val state by controller.state.collectAsState()
    val progress = state.progress
    val reveal = state.reveal
    val availability = state.availability
    val expiresAt = progress?.session?.expiresAt
    val remaining by produceState(0L, expiresAt) { if (expiresAt != null) countDown(expiresAt) }
    val uriHandler = LocalUriHandler.current
    var howTo by rememberSaveable { mutableStateOf(false) }
    DisposableEffect(controller) { ProviderUnlockDisposable(controller) }
    // Loads once per controller, then keeps re-checking an open session while the dialog stays.
    LaunchedEffect(controller) {
        controller.load()
        pollWhileOpen(controller)
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().testTag("provider_unlock_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF14101F),
            contentColor = Color(0xFFF6F1FF),
        ) {
            LazyColumn(
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item("header") {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Artwork(posterPath, Modifier.size(width = 48.dp, height = 72.dp).clip(RoundedCornerShape(10.dp)))
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.unlock_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            Text(title, modifier = Modifier.testTag("provider_unlock_subject"), maxLines = 2, style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(R.string.unlock_header_sub), color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("provider_unlock_close"),
                            content = `ComposableSingletons$ProviderUnlockDialogKt`.closeIcon,
                        )
                    }
                }
                // The steps follow the session: choose before one starts, offers while it runs.
                if (reveal == null) {
                    item(
                        "steps",
                        content = if (progress == null) `ComposableSingletons$ProviderUnlockDialogKt`.chooseStepItem
                        else `ComposableSingletons$ProviderUnlockDialogKt`.offersStepItem,
                    )
                }
                if (state.checking) item("checking", content = `ComposableSingletons$ProviderUnlockDialogKt`.checkingItem)
                if (state.failed) {
                    // A failure before any session carries the error code; one during a session
                    // leaves its offers listed below.
                    item(
                        "failed",
                        content = if (progress == null) `ComposableSingletons$ProviderUnlockDialogKt`.failedItem
                        else `ComposableSingletons$ProviderUnlockDialogKt`.sessionFailedItem,
                    )
                    item("retry") { ActionButton(R.string.unlock_retry, "provider_unlock_retry", !state.busy, retry) }
                }
                if (state.expired) item("expired", content = `ComposableSingletons$ProviderUnlockDialogKt`.expiredItem)
                if (availability != null && !availability.available) {
                    item("unavailable", content = `ComposableSingletons$ProviderUnlockDialogKt`.unavailableItem)
                }
                if (availability?.available == true && progress == null && !state.checking) {
                    item("start") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(stringResource(R.string.unlock_intro), style = MaterialTheme.typography.bodyMedium)
                            Text(stringResource(R.string.unlock_service_count, availability.providerCount), color = AccentSoft, style = MaterialTheme.typography.labelLarge)
                            ActionButton(R.string.unlock_start, "provider_unlock_start", !state.busy) { controller.start(locale.toLanguageTag()) }
                        }
                    }
                }
                if (progress != null && reveal == null) {
                    item("stats") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The backend requires two verified offers for every session.
                                Stat("${progress.verified}/2", R.string.unlock_progress_label, "provider_unlock_progress", Modifier.weight(1f))
                                Stat(String.format(Locale.ROOT, "%d:%02d", remaining / 60, remaining % 60), R.string.unlock_stat_expires, "provider_unlock_expires", Modifier.weight(1f))
                                Stat("${availability?.providerCount ?: 0}", R.string.unlock_stat_services, "provider_unlock_services", Modifier.weight(1f))
                            }
                            Text(stringResource(R.string.unlock_tasks_note), color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    if (progress.offers.isEmpty()) {
                        item("no_offers", content = `ComposableSingletons$ProviderUnlockDialogKt`.noOffersItem)
                    }
                    items(progress.offers, key = { it.id }) { offer ->
                        OfferRow(offer) { url -> runCatching { uriHandler.openUri(url) } }
                    }
                    item("how") {
                        Column {
                            Text(stringResource(R.string.unlock_offer_return), color = Muted, style = MaterialTheme.typography.bodySmall)
                            TextButton(onClick = { howTo = !howTo }, modifier = Modifier.testTag("provider_unlock_how")) {
                                Text(stringResource(R.string.unlock_how), color = if (howTo) Accent else AccentSoft)
                            }
                        }
                    }
                    if (howTo) item("instructions", content = `ComposableSingletons$ProviderUnlockDialogKt`.instructionsItem)
                }
                if (reveal != null) {
                    item("result") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                stringResource(R.string.unlock_result_title),
                                modifier = Modifier.testTag("provider_unlock_result"),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            reveal.providers.forEach { ProviderRow(it) }
                        }
                    }
                    reveal.link?.let { link ->
                        item("link") {
                            Button(
                                onClick = { runCatching { uriHandler.openUri(link) } },
                                modifier = Modifier.fillMaxWidth().testTag("provider_unlock_link"),
                                colors = ButtonDefaults.buttonColors(containerColor = Accent),
                                content = `ComposableSingletons$ProviderUnlockDialogKt`.openLinkButtonContent,
                            )
                        }
                    }
                }
                item("attribution", content = `ComposableSingletons$ProviderUnlockDialogKt`.attributionItem)
                item("footer") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.unlock_privacy), color = Muted, style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.unlock_disclosure), color = Muted, style = MaterialTheme.typography.labelSmall)
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth().testTag("provider_unlock_dismiss"),
                            content = `ComposableSingletons$ProviderUnlockDialogKt`.closeButtonContent,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A notice line in the given colour; failureCode, when given, is its test tag.
 */
@Composable
internal fun Notice(text: String, color: Color, failureCode: String? = null) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag(failureCode ?: "provider_unlock_notice"),
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The three unlock steps; steps up to activeStep are filled and the active one is highlighted.
 */
@Composable
internal fun Steps(activeStep: Int) {
    Row(Modifier.fillMaxWidth().testTag("provider_unlock_step_$activeStep"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(R.string.unlock_step_choose, R.string.unlock_step_offers, R.string.unlock_step_result).forEachIndexed { index, label ->
            val step = index + 1
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(Modifier.fillMaxWidth().height(4.dp).background(if (step <= activeStep) Accent else Color(0xFF382749), RoundedCornerShape(2.dp)))
                Text(
                    "$step. ${stringResource(label)}",
                    color = if (step == activeStep) AccentSoft else Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
internal fun Instructions() {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF21182E), RoundedCornerShape(16.dp))
            .padding(14.dp)
            .testTag("provider_unlock_instructions"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.unlock_howto_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        listOf(R.string.unlock_howto_1, R.string.unlock_howto_2, R.string.unlock_howto_3, R.string.unlock_howto_4).forEachIndexed { index, line ->
            Text("${index + 1}. ${stringResource(line)}", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ActionButton(label: Int, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        colors = ButtonDefaults.buttonColors(containerColor = Accent),
    ) { Text(stringResource(label), fontWeight = FontWeight.Bold) }
}

@Composable
private fun Stat(value: String, label: Int, tag: String, modifier: Modifier) {
    Column(modifier.background(Color(0xFF21182E), RoundedCornerShape(12.dp)).padding(10.dp)) {
        Text(value, modifier = Modifier.testTag(tag), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(label), color = Muted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * One offer of the session; its link opens only while the offer is still unverified.
 */
@Composable
private fun OfferRow(offer: DemoOffer, onOpen: (String) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("provider_unlock_offer_${offer.id}"),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF21182E),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                offer.imageUrl?.let {
                    AsyncImage(it, null, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                }
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.unlock_badge_offer), color = AccentSoft, style = MaterialTheme.typography.labelSmall)
                    Text(offer.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                }
                if (offer.verified) {
                    Icon(painterResource(R.drawable.locker_check), stringResource(R.string.locker_modal_verified), Modifier.size(20.dp), tint = Color(0xFFA7E9C3))
                }
            }
            Text(offer.summary, color = Muted, style = MaterialTheme.typography.bodySmall)
            if (offer.requiredAction.isNotBlank()) Text(offer.requiredAction, style = MaterialTheme.typography.bodySmall)
            val url = offer.offerUrl
            if (!offer.verified && url != null) {
                Button(
                    onClick = { onOpen(url) },
                    modifier = Modifier.fillMaxWidth().testTag("provider_unlock_open_${offer.id}"),
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                    content = `ComposableSingletons$ProviderUnlockDialogKt`.openOfferButtonContent,
                )
            }
        }
    }
}

@Composable
private fun ProviderRow(provider: WatchProvider) {
    Row(
        Modifier.fillMaxWidth().testTag("provider_unlock_provider_${provider.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(provider.logo, null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
        Column(Modifier.weight(1f)) {
            Text(provider.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                provider.kinds.map { kind ->
                    stringResource(
                        when (kind) {
                            "subscription" -> R.string.unlock_kind_subscription
                            "free" -> R.string.unlock_kind_free
                            "ads" -> R.string.unlock_kind_ads
                            "rent" -> R.string.unlock_kind_rent
                            else -> R.string.unlock_kind_buy
                        },
                    )
                }.joinToString(" · "),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
