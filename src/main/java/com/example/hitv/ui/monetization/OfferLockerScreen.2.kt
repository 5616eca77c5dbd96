package com.example.hitv.ui.monetization

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer

private val LockerPurple = Color(0xFF8B5CF6)
private val LockerGreen = Color(0xFFA7E9C3)

// Reads the monetization state, runs the lifecycle and load effects, and lays out
// the locker content and its alert dialogs.
@Composable
private fun LockerBody(
    model: MonetizationViewModel,
    onSample: () -> Unit,
    onBack: () -> Unit,
    requestedTitle: String,
    requestedServer: String,
    language: String,
    onLanguage: (String) -> Unit,
) {
    val monetization by model.state.collectAsState()
    val progress = monetization.progress
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val selectedOffer = remember { mutableStateOf<DemoOffer?>(null) }
    // Saveable, so this dialog survives recreation. The selected offer above does not.
    val lockerMessageShown = rememberSaveable { mutableStateOf(false) }
    val expiresAt = progress?.session?.expiresAt
    // Restarts when the expiry or lifecycle changes. A missing or non-positive expiry gives null,
    // meaning no countdown. Ticks run only while the screen is at least STARTED.
    val remaining = produceState<Long?>(initialValue = null, expiresAt, lifecycle) {
        if (expiresAt == null || expiresAt <= 0L) {
            value = null
            return@produceState
        }
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { tickRemaining(expiresAt) }
    }
    // A null remaining time never counts as expired. Only the model flag or a countdown that
    // reaches exactly zero does.
    val expired = monetization.expired || remaining.value == 0L
    // Unlocked alone is not enough. Stale, failed or expired progress keeps the locker from
    // showing as complete.
    val completed = progress?.unlocked == true && progress.fresh && !monetization.failed && !expired
    // Verified count 1 gives a bar fraction of 0.5 and 2 gives 1.0. With no progress the bar stays
    // at 0.
    val progressValue = progress?.verified ?: 0
    val animatedProgress by animateFloatAsState(
        targetValue = progressValue / 2f,
        label = "verified progress",
    )
    val progressColor by animateColorAsState(
        targetValue = if (completed) LockerGreen else LockerPurple,
        label = "verified color",
    )
    val progressText = stringResource(
        when {
            // Branch order sets priority: busy hides expired, expired hides verified, and offline
            // applies only to existing stale progress.
            monetization.busy -> R.string.locker_modal_processing
            expired -> R.string.locker_modal_expired
            completed -> R.string.locker_modal_verified
            progress != null && !progress.fresh -> R.string.locker_modal_offline
            else -> R.string.locker_modal_progress
        }
    )

    LaunchedEffect(model) { model.load() }
    // Keyed on the session id so a new session restarts syncing. Syncing pauses below STARTED and
    // never runs without progress.
    LaunchedEffect(model, lifecycle, progress?.session?.id) {
        if (progress != null) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.keepSyncing() }
    }
    // Leaving composition or swapping the model cancels any pending install return.
    DisposableEffect(model) {
        onDispose { model.cancelPendingInstallReturn() }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        OfferLockerBoxContent(
            language,
            onLanguage,
            completed,
            requestedTitle,
            requestedServer,
            progress,
            expired,
            model,
            selectedOffer,
            lockerMessageShown,
            onSample,
            onBack,
            monetization,
            progressValue,
            animatedProgress,
            progressColor,
            progressText,
            remaining,
            this,
        )
    }

    val offer = selectedOffer.value
    if (offer != null) {
        // Any id outside these two is treated as an unknown offer.
        val isKnownOffer = offer.id in setOf("light-lab", "caption-gallery")
        val isLightLab = offer.id == "light-lab"
        AlertDialog(
            onDismissRequest = { selectedOffer.value = null },
            confirmButton = { lockerOfferConfirm(selectedOffer) },
            title = { lockerOfferTitle(isKnownOffer, isLightLab, offer) },
            text = { lockerOfferText(isKnownOffer, isLightLab, offer) },
            containerColor = Color(0xFF1C1429),
        )
    }

    if (lockerMessageShown.value) {
        AlertDialog(
            onDismissRequest = { lockerMessageShown.value = false },
            confirmButton = { lockerMessageConfirm(lockerMessageShown) },
            title = { lockerOfferTitleLambda() },
            text = { offerProgressText(progress) },
            containerColor = Color(0xFF1C1429),
        )
    }
}
