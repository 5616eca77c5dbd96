package com.example.hitv.ui.monetization

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.hitv.data.monetization.DemoOffer
import com.example.hitv.data.monetization.OfferProgress

/**
 * Reading value during composition makes the caller recompose when the selection changes.
 */
private fun lockerBodyOffer(state: MutableState<DemoOffer?>): DemoOffer? {
    return state.value
}

/**
 * Returns a new state starting at false on every call; callers in composition must remember it or
 * the flag resets on recomposition.
 */
internal fun lockerBodyFlagState() = mutableStateOf(false)

private fun lockerBodyFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLockerBodyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Modal surface, at most 440dp wide and no taller than the enclosing box.
@Composable
internal fun BoxWithConstraintsScope.lockerModal(
    title: String,
    onSelect: (String) -> Unit,
    isLoading: Boolean,
    subtitle: String,
    progressState: State<Float>,
    progress: OfferProgress,
    isUnlocked: Boolean,
    model: MonetizationViewModel,
    offerId: String,
    selectedState: MutableState<DemoOffer?>,
    onUnlock: () -> Unit,
    flagState: MutableState<Boolean>,
    count: Int,
    message: String,
    errorState: State<String?>,
    onRetry: () -> Unit,
    retryState: State<Boolean>,
    dialogState: State<Boolean>,
) {
        // widthIn before fillMaxWidth fills the available width only up to 440dp: a 600dp box
        // gives 440dp, a 360dp box gives 360dp. maxHeight comes from BoxWithConstraintsScope,
        // which is why this is a scope extension.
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
        // Arguments are positional and several share a type (title, subtitle, offerId and message
        // are all String), so a reordering here would still compile.
        lockerBodyContentBody(
            title,
            onSelect,
            isLoading,
            subtitle,
            progressState,
            progress,
            isUnlocked,
            model,
            offerId,
            selectedState,
            onUnlock,
            flagState,
            count,
            message,
            errorState,
            onRetry,
            retryState,
            dialogState,
        )
    }
}
