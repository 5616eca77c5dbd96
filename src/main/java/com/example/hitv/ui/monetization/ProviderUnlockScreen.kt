/*
 * Declares a static composition local for the unlock service; reading it with no provider above
 * yields null.
 */
package com.example.hitv.ui.monetization

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.example.hitv.data.monetization.ProviderUnlocks

val LocalProviderUnlockService: ProvidableCompositionLocal<ProviderUnlocks?> =
    staticCompositionLocalOf { null }
