/*
 * Holds the user's language choice and automatic image cleanup flag.
 */
package com.example.hitv.data.settings

data class UserSettings(
    val language: AppLanguage = AppLanguage.SYSTEM,
    val autoCleanImages: Boolean = false,
)
