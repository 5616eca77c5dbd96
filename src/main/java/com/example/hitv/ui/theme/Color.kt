/*
 * Defines the app's fixed ARGB color palette, each constant fully opaque with a 0xFF alpha byte.
 */
package com.example.hitv.ui.theme

import androidx.compose.ui.graphics.Color

val HitvPurple = Color(0xFF8B5CF6)
val HitvBackground = Color(0xFF09070D)
val HitvSurface = Color(0xFF120E1B)
val HitvSurfaceVariant = Color(0xFF21182F)
val HitvText = Color(0xFFF5F2FA)
val HitvMutedText = Color(0xFFB8AFC8)
