/*
 * Stores user settings in a private SharedPreferences file and applies the chosen app language. On
 * Android 13 and later the language is read and applied through LocaleManager, so the saved
 * "language" value is written but never read back. On older versions that preference is what
 * counts: localizedContext builds a context in that locale, and applyLanguage only recreates the
 * activity.
 */
package com.example.hitv.data.settings

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.io.IOException
import java.util.Locale

internal class AndroidSettingsStorage(context: Context) : SettingsStorage {
    private val application = context.applicationContext
    /**
     * Lazy, so the preferences file is opened only when first read or written.
     */
    private val preferences: SharedPreferences by lazy {
        application.getSharedPreferences("hitv_settings_v1", Context.MODE_PRIVATE)
    }

    override fun read(): UserSettings {
        val language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.getSystemService(LocaleManager::class.java)!!
                .applicationLocales.takeUnless { it.isEmpty }
                ?.get(0)?.language.orEmpty()
        } else {
            preferences.getString("language", "")
        }
        return UserSettings(
            language = AppLanguage.fromTag(language),
            autoCleanImages = preferences.getBoolean("auto_clean_images", false),
        )
    }

    override fun write(settings: UserSettings) {
        // commit writes synchronously and reports failure, which becomes an IOException instead of
        // being lost.
        if (!preferences.edit()
                .putString("language", settings.language.tag)
                .putBoolean("auto_clean_images", settings.autoCleanImages)
                .commit()
        ) {
            throw IOException("Cannot save settings")
        }
    }

    companion object {
        fun localizedContext(base: Context): Context {
            val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AppLanguage.SYSTEM
            } else {
                // Reads the same file and key as the instance directly from the base context; a
                // missing value gives null, which fromTag maps to SYSTEM.
                AppLanguage.fromTag(
                    base.getSharedPreferences("hitv_settings_v1", Context.MODE_PRIVATE)
                        .getString("language", ""),
                )
            }
            if (saved == AppLanguage.SYSTEM) return base
            val locale = Locale.forLanguageTag(saved.tag)
            val configuration = Configuration(base.resources.configuration)
            configuration.setLocales(LocaleList(locale))
            // Also sets the layout direction, so ARABIC gives a right-to-left layout.
            configuration.setLayoutDirection(locale)
            return base.createConfigurationContext(configuration)
        }

        fun applyLanguage(activity: Activity, language: AppLanguage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.getSystemService(LocaleManager::class.java)!!
                    .applicationLocales = LocaleList.forLanguageTags(language.tag)
            } else {
                // The language argument is ignored here; the recreated activity only changes
                // language if write has already saved it.
                activity.recreate()
            }
        }
    }
}
