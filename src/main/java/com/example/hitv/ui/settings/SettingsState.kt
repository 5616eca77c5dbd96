/*
 * Holds one immutable snapshot of the settings screen: user preferences, optional cache usage and
 * status flags, all with defaults.
 */
package com.example.hitv.ui.settings

import com.example.hitv.data.settings.CacheUsage
import com.example.hitv.data.settings.UserSettings

data class SettingsState(
    val preferences: UserSettings = UserSettings(),
    val usage: CacheUsage? = null,
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val error: Boolean = false,
    val cacheCleared: Boolean = false,
)
