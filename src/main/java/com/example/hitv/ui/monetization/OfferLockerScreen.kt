/*
 * Shows an offer locker as a full-window dialog whose strings and layout direction follow a
 * language picked on the screen, not the device locale. OfferLockerScreen keeps the chosen code in
 * saveable state and builds a localized Configuration and Context from it. It provides those to
 * LockerBody, which collects the view model's state and works out the expiry countdown, the
 * completed flag and the status text. LockerBody runs loading and auto-refresh only while the
 * lifecycle is started. The list rows write two shared MutableStates, the selected offer and the
 * information flag, and LockerBody reads them to show its alert dialogs. A language chip sends its
 * code back up through onLanguage, which rebuilds the configuration and recomposes everything
 * below it.
 */
package com.example.hitv.ui.monetization

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer
import com.example.hitv.data.monetization.OfferProgress
import java.util.Locale

/**
 * Entry point of the locker: picks the language, builds the localized configuration and context,
 * and hosts LockerBody in a dialog that closes through onBack.
 */
@Composable
fun OfferLockerScreen(
    model: MonetizationViewModel,
    onSample: () -> Unit,
    onBack: () -> Unit,
    requestedTitle: String? = null,
    requestedServer: String? = null,
) {
    // Takes the language of the first configured locale, for example "fr" from fr-CA.
    val deviceLanguage = LocalConfiguration.current.locales[0].language
    // Saved across configuration changes. A device language missing from LanguageNames falls back
    // to "en", so "de" becomes "en". "pt" is accepted here even though it has no fixed chip.
    var language by rememberSaveable {
        mutableStateOf(if (deviceLanguage in LanguageNames) deviceLanguage else "en")
    }
    val baseContext = LocalContext.current
    // Recomputed only when the base context or the language changes. It copies the base
    // configuration and changes only the copy.
    val localizedConfiguration = remember(baseContext, language) {
        // "zh" is shown as Simplified Chinese
        val localizedLocale = Locale.forLanguageTag(if (language == "zh") "zh-CN" else language)
        Configuration(baseContext.resources.configuration).apply {
            setLocale(localizedLocale)
            // The direction comes from the locale, so for "ar" the configuration itself is
            // right-to-left.
            setLayoutDirection(localizedLocale)
        }
    }
    // Created once per configuration. Resources taken from this context resolve strings in the
    // chosen language.
    val localizedContext = remember(baseContext, localizedConfiguration) {
        baseContext.createConfigurationContext(localizedConfiguration)
    }
    // Read outside the dialog so that the same density can be passed into the dialog's own
    // composition below.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Drop focus and hide the keyboard when the locker opens
    LaunchedEffect(model) {
        // force = true clears focus even when the focused element would otherwise keep it.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Here the direction is decided by the code alone: "ar" gives RTL and every other code gives
    // LTR.
    CompositionLocalProvider(
        LocalResources provides localizedContext.resources,
        LocalLayoutDirection provides if (language == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // Back goes to onBack and taps outside do nothing. usePlatformDefaultWidth = false lets
        // the content span the window. With decorFitsSystemWindows = false, the insets are handled
        // by safeDrawingPadding and imePadding in LockerBody.
        Dialog(
            onDismissRequest = onBack,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // The dialog window gets its own composition, so the localized values are provided again
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides localizedConfiguration,
                LocalDensity provides density
            ) {
                // onLanguage writes into the saveable language, so a chip tap rebuilds the
                // localized configuration and context above.
                LockerBody(
                    model = model,
                    onSample = onSample,
                    onBack = onBack,
                    requestedTitle = requestedTitle,
                    requestedServer = requestedServer,
                    language = language,
                    onLanguage = { language = it },
                )
            }
        }
    }
}

// Reads the monetization state, runs the lifecycle and load effects, and lays out
// the locker content and its alert dialogs.
@Composable
private fun LockerBody(
    model: MonetizationViewModel,
    onSample: () -> Unit,
    onBack: () -> Unit,
    requestedTitle: String?,
    requestedServer: String?,
    language: String,
    onLanguage: (String) -> Unit,
) {
    // Kept as a State object as well as delegated, so lockerModal and the list rows can be given
    // the State itself and read it where they need it.
    val monetizationState = model.state.collectAsState()
    val monetization by monetizationState
    val progress = monetization.progress
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Plain remember, so an open offer dialog is lost on configuration change. The information
    // flag below is saveable and survives.
    val selectedOffer = remember { mutableStateOf<DemoOffer?>(null) }
    val lockerMessageShown = rememberSaveable { mutableStateOf(false) }
    val expiresAt = progress?.session?.expiresAt
    // Restarts whenever expiresAt or the lifecycle changes. A missing or non-positive expiry
    // yields null, meaning no countdown. Otherwise countDown runs only while started, is cancelled
    // on stop and begins again when the screen returns.
    val remaining = produceState<Long?>(initialValue = null, expiresAt, lifecycle) {
        if (expiresAt == null || expiresAt <= 0L) {
            value = null
            return@produceState
        }
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { countDown(expiresAt) }
    }
    // A remaining time of 0 counts as expired even before the model reports it. A null remaining
    // time does not.
    val expired = monetization.expired || remaining.value == 0L
    // All four conditions must hold. For example, unlocked and fresh progress whose countdown has
    // reached 0 is not completed.
    val completed = progress?.unlocked == true && progress.fresh && !monetization.failed && !expired
    val progressValue = progress?.verified ?: 0
    // Divides the verified count by two: 0 gives 0, 1 gives 0.5 and 2 gives 1.0. Counts above two
    // give a fraction above 1.
    val animatedProgress = animateFloatAsState(
        targetValue = progressValue / 2f,
        label = "verified progress",
    )
    // Animates to green once completed turns true and back to purple if it turns false.
    val progressColor = animateColorAsState(
        targetValue = if (completed) LockerGreen else LockerPurple,
        label = "verified color",
    )
    // Branch order sets precedence. Busy wins over everything, so busy and expired together shows
    // processing. The offline text appears only for stale progress when none of the earlier
    // branches hold. Null progress falls through to the default.
    val progressText = stringResource(
        when {
            monetization.busy -> R.string.locker_modal_processing
            expired -> R.string.locker_modal_expired
            completed -> R.string.locker_modal_verified
            progress != null && !progress.fresh -> R.string.locker_modal_offline
            else -> R.string.locker_modal_progress
        }
    )

    // Runs load once for each model instance, not on every recomposition.
    LaunchedEffect(model) { model.load() }
    // Keyed on the session id, so a new session restarts auto-refresh. The block checks progress
    // as captured when it launched. If progress was null then, nothing runs until one of the keys
    // changes.
    LaunchedEffect(model, lifecycle, progress?.session?.id) {
        if (progress != null) lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { autoRefresh(model) }
    }
    // Leaving composition or swapping the model cancels the model's pending work.
    DisposableEffect(model) { LockerDisposeEffect(model) }

    // Inside this box, maxHeight is what is left after the insets and the 16dp padding.
    // lockerModal uses it as the height cap of the surface.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Arguments are positional and must follow lockerModal's parameter order exactly. Several
        // share a type (strings, booleans, State objects), so a swapped pair would still compile.
        lockerModal(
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
            monetizationState,
            progressValue,
            animatedProgress,
            progressColor,
            progressText,
            remaining,
        )
    }

    // A non-null value opens the offer dialog. Offer rows set it, and dismissing the dialog sets
    // it back to null.
    val offer = selectedOffer.value
    if (offer != null) {
        // These are the same two ids that OfferCard treats specially, so the dialog matches the
        // card's text.
        val isKnownOffer = offer.id in setOf("light-lab", "caption-gallery")
        val isLightLab = offer.id == "light-lab"
        AlertDialog(
            onDismissRequest = { selectedOffer.value = null },
            confirmButton = { closeButton(selectedOffer) },
            title = { modalText(isKnownOffer, isLightLab, offer) },
            text = { demoColumn(isKnownOffer, isLightLab, offer) },
            containerColor = Color(0xFF1C1429),
        )
    }

    // The flag is saveable, so an open information dialog survives rotation.
    if (lockerMessageShown.value) {
        AlertDialog(
            onDismissRequest = { lockerMessageShown.value = false },
            confirmButton = { infoCloseButton(lockerMessageShown) },
            title = ComposableSingletonsOfferLockerScreen.informationTitle,
            text = { infoContent(progress) },
            containerColor = Color(0xFF1C1429),
        )
    }
}

/**
 * Returns the current offer. When called during composition, the read is tracked like any other
 * state read.
 */
private fun lockerBodyOffer(state: MutableState<DemoOffer?>): DemoOffer? {
    return state.value
}

/**
 * Each call returns a new, unremembered state. A caller inside composition must wrap it in
 * remember to keep it across recompositions.
 */
internal fun lockerBodyFlagState() = mutableStateOf(false)

private fun lockerBodyFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * When given lockerMessageShown, writing true here opens the information dialog in LockerBody.
 */
internal fun setLockerBodyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Modal surface, at most 440dp wide and no taller than the enclosing box.
@Composable
internal fun BoxWithConstraintsScope.lockerModal(
    language: String,
    onLanguage: (String) -> Unit,
    completed: Boolean,
    requestedTitle: String?,
    requestedServer: String?,
    progress: OfferProgress?,
    expired: Boolean,
    model: MonetizationViewModel,
    selectedOffer: MutableState<DemoOffer?>,
    lockerMessageShown: MutableState<Boolean>,
    onSample: () -> Unit,
    onBack: () -> Unit,
    state: State<MonetizationState>,
    progressValue: Int,
    animatedProgress: State<Float>,
    progressColor: State<Color>,
    progressText: String,
    remaining: State<Long?>,
) {
        // widthIn comes before fillMaxWidth, so the width is capped first. In a 360dp box the
        // surface fills 360dp, and in an 800dp box it stays at 440dp. heightIn caps the surface at
        // the box's maxHeight.
        Surface(
        modifier = Modifier
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .testTag("locker_modal"),
        shape = RoundedCornerShape(28.dp),
        color = Color(0xFF14101F),
        contentColor = Color(0xFFF6F1FF),
        shadowElevation = 20.dp,
        border = BorderStroke(1.dp, Color(0xFF49345F)),
    ) {
        // Arguments are named because several share a type (language, requestedTitle,
        // requestedServer and progressText are all strings), so a reordering could still compile.
        LockerBody(
            model = model,
            state = state,
            progress = progress,
            offerId = language,
            requestedServer = requestedServer,
            requestedTitle = requestedTitle,
            statusText = progressText,
            completedSteps = progressValue,
            unlocked = completed,
            allOffersMode = expired,
            selectedOffer = selectedOffer,
            lockerMessageShown = lockerMessageShown,
            progressFractionState = animatedProgress,
            progressColorState = progressColor,
            expiryState = remaining,
            onOpenOffer = onLanguage,
            onPlay = onSample,
            onBack = onBack,
        )
    }
}

// Builds the scrollable body of the offer locker: language choices, the
// requested-title header, status, the offer entries, an optional server row and the footer.
fun LazyListScope.lockerBodyItems(
    progress: OfferProgress?,
    verifying: Boolean,
    unlocked: Boolean,
    selectedLang: String,
    onLangSelected: (String) -> Unit,
    requestedTitle: String?,
    state: State<MonetizationState>,
    viewModel: MonetizationViewModel,
    selectedOffer: MutableState<DemoOffer?>,
    requestedServer: String?,
    lockerMessageShown: MutableState<Boolean>,
) {
    // Rows are added top to bottom in exactly this order.
    item { LanguageChoices(selectedLang, onLangSelected) }
    item { LockerHeader(unlocked, requestedTitle) }
    item(content = ComposableSingletonsOfferLockerScreen.introItem)
    // Status row when loading failed, the progress is stale, or a reward is being verified.
    if (state.value.failed || progress != null && !progress.fresh || verifying) {
        // verifying is passed as LockerErrorItem's first parameter. While it is true, the row
        // shows the expired message and no retry button.
        item { LockerErrorItem(verifying, progress, viewModel, state) }
    }
    // Offers are hidden while verifying and are absent when progress is null.
    if (progress != null && !verifying) {
        if (progress.offers.isEmpty()) {
            // A placeholder row is shown when progress exists but lists no offers.
            item(content = ComposableSingletonsOfferLockerScreen.emptyItem)
        }
        // Keys tie each row's state to its offer id when the order changes. LazyList keys must be
        // unique, so two offers with the same id would make the list throw. The index becomes the
        // row's displayed number.
        progress.offers.forEachIndexed { index, offer ->
            item(key = offer.id) { LockerOfferItem(offer, index, selectedOffer) }
        }
    }
    // The server row is added only once unlocked, between the offers and the footer.
    if (unlocked) {
        item { LockerServerRow(requestedServer) }
    }
    // The information button is always the last row.
    item { LockerInformationButton(lockerMessageShown) }
}

@Composable
private fun LockerHeader(unlocked: Boolean, requestedTitle: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 56dp rounded tile with a diagonal two-color gradient behind the status icon.
        Box(
            Modifier
                .size(56.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFF513087), Color(0xFF2A1B40))),
                    RoundedCornerShape(18.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Shows a green check when unlocked and a lock otherwise. The icon is decorative and
            // has no content description.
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

// The locker's list items: the error and retry row, the offer entries,
// the selected-server row and the information button.
@Composable
private fun LazyItemScope.LockerErrorItem(expired: Boolean, progress: OfferProgress?, model: MonetizationViewModel, state: State<MonetizationState>) {
    // The message and the optional retry button are stacked with 4dp spacing.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The first flag wins over staleness. Otherwise the generic failure text is used, for
        // example when progress is null and the flag is false.
        val message = when {
            expired -> R.string.monetization_expired
            progress != null && !progress.fresh -> R.string.locker_offline
            else -> R.string.monetization_offers_failed
        }
        Text(stringResource(message), Modifier.testTag("locker_error"), color = Color(0xFFFFC1CC), style = MaterialTheme.typography.bodySmall)
        // The retry button is offered only when the first flag is false.
        if (!expired) {
            // Keyed on model, so the refresh action stays the same object across recompositions
            // until the view model changes.
            val retry = remember(model) { LockerRefreshAction(model) }
            // Reading busy here makes this row recompose when it changes. The button stays
            // disabled while the model is busy.
            val busy = state.value.busy
            TextButton(onClick = retry, modifier = Modifier.testTag("locker_retry"), enabled = !busy) { ComposableSingletonsOfferLockerScreen.retryButtonContent(this) }
        }
    }
}

@Composable
private fun LazyItemScope.LockerOfferItem(offer: DemoOffer, index: Int, state: MutableState<DemoOffer?>) {
    // Remembered per offer, so OfferCard keeps the same lambda until the offer changes. Tapping
    // stores the offer, which opens LockerBody's dialog.
    val onClick = remember(offer) { { state.value = offer } }
    // Numbers are 1-based: index 0 is shown as "1".
    OfferCard(offer, index + 1, onClick)
}

@Composable
private fun LazyItemScope.LockerServerRow(server: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF192B25), RoundedCornerShape(14.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(painterResource(R.drawable.locker_check), null, Modifier.size(20.dp), tint = LockerGreen)
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.locker_modal_verified), color = LockerGreen, style = MaterialTheme.typography.labelLarge)
            // When no server was requested, the generic server title string is shown after the
            // colon.
            Text("${stringResource(R.string.locker_selected_server)}: ${server ?: stringResource(R.string.locker_server_title)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun LazyItemScope.LockerInformationButton(state: MutableState<Boolean>) {
    // Remembered on the state object. Tapping sets the flag that opens the information dialog.
    val onClick = remember(state) { { setLockerBodyFlag(state, true) } }
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("locker_information"),
        contentPadding = PaddingValues(horizontal = 4.dp)
    ) { ComposableSingletonsOfferLockerScreen.informationButtonContent(this) }
}

// Language picker of the locker screen; switches to four choices per row
// for Portuguese or when the scaled width does not fit.
@Composable
private fun LanguageChoices(
    language: String,
    onLanguage: (String) -> Unit,
) {
    Column(
        modifier = Modifier.testTag("locker_language"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = stringResource(R.string.locker_language),
            color = LockerMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        BoxWithConstraints {
            // Compact mode is used for "pt" or when the width is below 342dp times the font scale,
            // which is never taken below 1. At scale 1.3 the threshold is about 444.6dp, so a
            // 400dp width uses four chips per row. At scale 0.85 the threshold stays 342dp.
            val useCompactChoices =
                language == "pt" || maxWidth < 342.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                maxItemsInEachRow = if (useCompactChoices) 4 else 7,
            ) {
                (LockerLanguages + if (language == "pt") listOf("pt" to "PT") else emptyList()).forEach { (code, label) ->
                    val shape = RoundedCornerShape(10.dp)
                    Surface(
                        onClick = { onLanguage(code) },
                        modifier = Modifier
                            .widthIn(min = 48.dp)
                            .heightIn(min = 48.dp)
                            .testTag("locker_language_$code")
                            .semantics {
                                // getValue throws for a missing code. Every chip code, the seven
                                // fixed ones plus "pt", has an entry in LanguageNames.
                                contentDescription = LanguageNames.getValue(code)
                                selected = code == language
                                // The radio role together with the selected state lets
                                // accessibility services announce the chips as a single-choice
                                // group.
                                role = Role.RadioButton
                            },
                        shape = shape,
                        color = if (language == code) LockerPurple else Color(0xFF21182E)
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = label,
                                color = if (language == code) Color(0xFF090611) else Color.White,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one offer: the verification badge or the number, the title, the action and the status.
 * The whole surface is clickable and calls onDetails.
 */
@Composable
fun OfferCard(offer: DemoOffer, number: Int, onDetails: () -> Unit) {
    // These two offers show the modal strings instead of their own title and action.
    val developerOnlyShell = offer.id in setOf("light-lab", "caption-gallery")
    // "light-lab" uses the first pair of modal strings, and "caption-gallery" the second.
    val preferDeveloperTitle = offer.id == "light-lab"
    Surface(
        onClick = onDetails,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("locker_view_${offer.id}"),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF21182E),
        border = BorderStroke(1.dp, if (offer.verified) Color(0xFF315D46) else Color(0xFF3D2C52)),
    ) {
        Row(
            Modifier.testTag("locker_offer_${offer.id}").padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The badge shows a check for verified offers and the 1-based number otherwise.
            Box(
                Modifier
                    .size(30.dp)
                    .background(if (offer.verified) Color(0xFF284332) else Color(0xFF3C2858), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (offer.verified) {
                    Icon(
                        painterResource(R.drawable.locker_check),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = LockerGreen,
                    )
                } else {
                    Text(
                        number.toString(),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                        color = Color(0xFFDDCFFF),
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (developerOnlyShell) {
                        stringResource(
                            if (preferDeveloperTitle) R.string.locker_modal_one else R.string.locker_modal_two,
                        )
                    } else {
                        offer.title
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (developerOnlyShell) {
                        stringResource(
                            if (preferDeveloperTitle) R.string.locker_modal_one_action else R.string.locker_modal_two_action,
                        )
                    } else {
                        // ifBlank also treats whitespace-only text as blank, so an action of "  "
                        // shows the summary instead.
                        offer.requiredAction.ifBlank { offer.summary }
                    },
                    color = LockerMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The status line shows the verified text in green, or the requirements text in
                // lavender.
                Text(
                    stringResource(
                        if (offer.verified) R.string.locker_modal_verified else R.string.locker_modal_requirements,
                    ),
                    color = if (offer.verified) LockerGreen else Color(0xFFCEB5FF),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

private val LockerGreen = Color(0xFFA7E9C3)
/**
 * Code-to-label pairs in display order. The label is what the chip shows. "pt" is not listed here.
 */
private val LockerLanguages = listOf(
    "en" to "EN",
    "ar" to "عربي",
    "fr" to "FR",
    "es" to "ES",
    "hi" to "हिन्दी",
    "ko" to "한국어",
    "zh" to "中文"
)
/**
 * Serves as the set of device languages accepted at startup and as the spoken names of the chips.
 * It also holds "pt", which has no fixed chip.
 */
private val LanguageNames = mapOf(
    "en" to "English",
    "ar" to "العربية",
    "fr" to "Français",
    "es" to "Español",
    "hi" to "हिन्दी",
    "ko" to "한국어",
    "zh" to "简体中文",
    "pt" to "Português"
)
