/*
 * Builds a dark Material 3 color scheme from the palette in Color.kt and applies it, with
 * Typography, to the content passed to HitvTheme.
 */
package com.example.hitv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The outline reuses the muted text color at 35% alpha, so borders look fainter than secondary
 * text.
 */
private val HitvColorScheme = darkColorScheme(
    primary = HitvPurple,
    onPrimary = HitvBackground,
    primaryContainer = HitvSurfaceVariant,
    onPrimaryContainer = HitvText,
    secondary = HitvMutedText,
    onSecondary = HitvBackground,
    background = HitvBackground,
    onBackground = HitvText,
    surface = HitvSurface,
    onSurface = HitvText,
    surfaceVariant = HitvSurfaceVariant,
    onSurfaceVariant = HitvMutedText,
    outline = HitvMutedText.copy(alpha = 0.35f),
)

@Composable
fun HitvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = HitvColorScheme,
        typography = Typography,
        content = content,
    )
}
