/*
 * Robolectric tests for the settings layer. They cover AndroidSettingsStorage with real
 * SharedPreferences and LocaleManager, TemporaryImageCache cleanup over in-memory fakes of the
 * image cache and its JSON index, and SettingsViewModel when a save throws. The collaborators are
 * anonymous objects with fixed clocks, and Dispatchers.Unconfined runs coroutine work in place, so
 * results can be checked right after each call.
 */
package com.example.hitv.data.settings

import android.app.LocaleManager
import android.content.Context
import android.os.Looper
import android.os.LocaleList
import com.example.hitv.data.discovery.TextStorage
import com.example.hitv.ui.settings.SettingsViewModel
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules under the Settings jobs: what the settings storage keeps and reads, cleanup of old images, a failed save. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * A getter, so each use fetches the current test application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun storageKeepsTheChoicesAndTakesTheLanguageFromTheSystemOnAndroid13() {
        val storage = AndroidSettingsStorage(app)
        // A fresh store reads back the default UserSettings.
        assertEquals(UserSettings(), storage.read())
        storage.write(UserSettings(AppLanguage.KOREAN, autoCleanImages = true))
        // The language is kept as a tag under the key language in the hitv_settings_v1
        // preferences.
        assertEquals("ko", app.getSharedPreferences("hitv_settings_v1", Context.MODE_PRIVATE).getString("language", null))
        // On Android 13+ the stored key only serves older versions: the system's per-app locale is read.
        assertEquals(UserSettings(AppLanguage.SYSTEM, autoCleanImages = true), storage.read())
        val locales = app.getSystemService(LocaleManager::class.java)!!
        // A regional Chinese tag maps to CHINESE, while a language with no AppLanguage, German
        // here, reads as SYSTEM.
        locales.applicationLocales = LocaleList.forLanguageTags("zh-TW")
        assertEquals(AppLanguage.CHINESE, storage.read().language)
        locales.applicationLocales = LocaleList.forLanguageTags("de")
        assertEquals(AppLanguage.SYSTEM, storage.read().language)
    }

    @Test
    fun cleanupDropsEntriesAWeekOldWhoseImageWentAway() = runBlocking<Unit> {
        // Times are in milliseconds, and now is the start of day 100.
        val day = 24L * 3600 * 1000
        val now = 100 * day
        val removed = mutableListOf<String>()
        val images = object : ImageCachePort {
            override val diskBytes = 0L
            override val memoryBytes = 0L
            // Every key is recorded, but only "stuck" reports that its removal failed.
            override fun remove(key: String) = removed.add(key) && key != "stuck"
            override fun clear() = Unit
        }
        val index = object : TextStorage {
            // The index maps each key to its record time: old is exactly seven days old, young is
            // one millisecond younger, future lies ahead, and stuck is thirty days old.
            var text: String? = """{"old":${now - 7 * day},"young":${now - 7 * day + 1},"future":${now + day},"stuck":${now - 30 * day}}"""
            override fun read() = text
            override fun write(value: String) { text = value }
        }
        // Dispatchers.Unconfined lets cleanExpired finish inside runBlocking before the
        // assertions.
        val cache = TemporaryImageCache(images, index, { 0L }, { now }, Dispatchers.Unconfined)
        // A cache hit does not renew an entry's age; only a network fetch does.
        cache.record("old", fetchedFromNetwork = false)
        cache.cleanExpired()
        // Exactly seven days counts as expired even after the hit on old, while young, at one
        // millisecond less, is kept.
        assertEquals(listOf("old", "stuck"), removed.sorted())
        // An entry whose image could not be removed stays, to be tried again.
        assertEquals(setOf("young", "future", "stuck"), JsonParser.parseString(index.text).asJsonObject.keySet())
    }

    @Test
    fun aLanguageThatCannotBeSavedIsNotApplied() {
        val storage = object : SettingsStorage {
            override fun read() = UserSettings()
            // Every save fails, which forces the view model's error path.
            override fun write(settings: UserSettings) = throw IOException("Cannot save settings")
        }
        val cache = object : TemporaryCache {
            override suspend fun usage() = CacheUsage(0, 0, 0)
            override suspend fun clear() = Unit
            override suspend fun cleanExpired() = Unit
        }
        val model = SettingsViewModel(storage, cache, Dispatchers.Unconfined)
        // Lets the view model's start-up work on the main looper finish before the action.
        shadowOf(Looper.getMainLooper()).idle()
        var applied: AppLanguage? = null
        model.selectLanguage(AppLanguage.FRENCH) { applied = it }
        shadowOf(Looper.getMainLooper()).idle()
        // The callback is never called, the error flag is set and the shown language stays the
        // default SYSTEM.
        assertNull(applied)
        assertTrue(model.state.value.error)
        assertEquals(AppLanguage.SYSTEM, model.state.value.preferences.language)
    }
}
