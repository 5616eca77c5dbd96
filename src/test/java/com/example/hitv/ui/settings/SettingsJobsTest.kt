/*
 * Checks the Settings tab through MainActivity: choosing a language, clearing the image disk cache
 * after a confirmation, and the automatic cleanup switch. openSettings starts the backend and the
 * activity, runs optional work on Home, opens Settings, and treats an enabled language row as the
 * sign that settings have loaded. The image tests reset the HitvImages singleton and Coil's
 * singleton loader so each gets a fresh loader, whose disk cache they fill or inspect directly
 * through Coil's DiskCache API. The cleanup test also writes the poster index file with per-key
 * times and reads it back afterwards.
 */
package com.example.hitv.ui.settings

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.text.format.Formatter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import com.example.hitv.Launched
import com.example.hitv.MainActivity
import com.example.hitv.R
import com.example.hitv.Screen
import com.example.hitv.StandIn
import com.example.hitv.data.discovery.AtomicTextStorage
import com.example.hitv.data.settings.AppLanguage
import com.example.hitv.data.settings.HitvImages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The Settings tab's jobs through MainActivity: language, clearing the temporary cache, automatic cleanup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsJobsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the tests read to confirm what Settings stored.
     */
    private val prefs get() = app.getSharedPreferences("hitv_settings_v1", Context.MODE_PRIVATE)

    @get:Rule val launched = Launched()

    /** Starts MainActivity, lets Home do [onHome], and opens the Settings tab once its settings have loaded. */
    private fun openSettings(onHome: (Screen) -> Unit = {}): Pair<MainActivity, Screen> {
        StandIn.start()
        val activity = launched.start(MainActivity::class.java)
        val screen = Screen(activity)
        onHome(screen)
        screen.clickTag("nav_settings")
        screen.waitForTag("settings_screen")
        // A missing node gives null, which is not false, so the wait goes on until the row exists
        // and is enabled.
        screen.waitFor("settings loaded") { screen.tagged("settings_language")?.config?.contains(SemanticsProperties.Disabled) == false }
        return activity to screen
    }


    /** A fresh process holds no HitvImages or image loader yet; Robolectric keeps statics between tests, so drop the old ones. */
    @OptIn(DelicateCoilApi::class)
    private fun freshImages(): HitvImages {
        // With the static cleared, the get below builds a new instance rather than returning the
        // old test's one.
        ReflectionHelpers.setStaticField(HitvImages::class.java, "instance", null)
        SingletonImageLoader.reset()
        return HitvImages.get(app)
    }

    /**
     * Writes a disk cache entry directly: metadata "m" and a data file of the given number of zero
     * bytes.
     */
    private fun HitvImages.put(key: String, bytes: Int) {
        val disk = imageLoader.diskCache!!
        // Coil returns null when an edit is already open for the key; the !! turns that into a
        // test failure.
        val editor = disk.openEditor(key)!!
        disk.fileSystem.write(editor.metadata) { writeUtf8("m") }
        disk.fileSystem.write(editor.data) { write(ByteArray(bytes)) }
        // Commit makes the entry readable through openSnapshot.
        editor.commit()
    }

    /**
     * openSnapshot gives null for a missing key; use closes the snapshot once it is found.
     */
    private fun HitvImages.has(key: String) = imageLoader.diskCache!!.openSnapshot(key)?.use { true } ?: false

    @Test
    fun languageIsListedStoredAppliedAndUsedAtNextStart() {
        val (activity, screen) = openSettings()
        assertTrue(activity.getString(R.string.settings_system_language) in screen.texts())
        screen.clickTag("settings_language")
        val dialog = Screen.dialog()
        dialog.waitForTag("language_system")
        // One row per AppLanguage in enum order, with the empty tag shown as "system"; filtering
        // keeps only language rows so the order can be compared.
        assertEquals(AppLanguage.entries.map { "language_" + it.tag.ifEmpty { "system" } }, dialog.tags().filter { it.startsWith("language_") })
        screen.click(dialog.waitForTag("language_fr"))
        screen.waitFor("French stored") { prefs.getString("language", null) == "fr" }
        // Android 13+ (the test SDK): applied through the system's per-app locale, which the next start reads back.
        assertEquals("fr", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // A second openSettings starts a new activity, which must read the stored language back.
        val (_, next) = openSettings()
        next.waitForText("Français")
        // Before Android 13, attachBaseContext puts the stored language into the new activity's configuration.
        val sdk = Build.VERSION.SDK_INT
        // Simulates Android 12L for the next activity; the real value is restored in finally so
        // later tests see the true SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            // create() runs attachBaseContext and onCreate, which is all this check needs.
            val older = Robolectric.buildActivity(MainActivity::class.java).create()
            assertEquals("fr", older.get().resources.configuration.locales[0].language)
            older.destroy()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun clearingTheTemporaryCacheAsksFirstThenClearsAndSaysSo() {
        val images = freshImages()
        val disk = images.imageLoader.diskCache!!
        // Home loads the stand-in's art through the app's own loader, which fills its disk cache.
        val (activity, screen) = openSettings { home -> home.waitFor("Home's art cached") { disk.size > 0 } }
        // The usage text expected for a byte count, built from the same string resource and
        // Formatter.
        fun usage(bytes: Long) = activity.getString(R.string.settings_disk_usage, Formatter.formatShortFileSize(activity, bytes))
        screen.waitFor("disk usage shown") { screen.tagged("settings_disk_usage") != null }
        // Before clearing, the usage row must not read zero.
        assertFalse(usage(0) in screen.texts())
        screen.clickTag("settings_clear_cache")
        val confirm = Screen.dialog().waitForTag("settings_confirm_clear")
        // Opening the confirmation alone must not clear anything.
        assertTrue("nothing cleared before confirming", disk.size > 0)
        screen.click(confirm)
        screen.waitForTag("settings_cache_cleared")
        assertTrue(activity.getString(R.string.settings_cache_cleared) in screen.texts())
        // Confirming empties the disk cache completely, and the usage row then reads zero.
        assertEquals(0L, disk.size)
        screen.waitForText(usage(0))
    }

    @Test
    fun automaticCleanupIsStoredAndDropsOldEntriesAtRefresh() {
        // The old entry is dated 8 days before now and the new one now; the test expects cleanup
        // to drop only the former.
        val now = System.currentTimeMillis()
        // Each call makes a fresh HitvImages, writes two 1000-byte entries and the index mapping
        // each key to its time in milliseconds, so both starts begin from the same disk state.
        fun seed(): HitvImages {
            val images = freshImages()
            images.put("poster-old", 1000)
            images.put("poster-new", 1000)
            AtomicTextStorage(app.cacheDir.resolve("hitv-poster-index-v1.json"))
                .write("""{"poster-old":${now - 8L * 24 * 3600 * 1000},"poster-new":$now}""")
            return images
        }
        var images = seed()
        val (activity, screen) = openSettings()
        val model = ViewModelProvider(activity)[SettingsViewModel::class.java]
        // Gives the first refresh time to run with the switch off before checking that nothing was
        // removed.
        screen.settle(300)
        assertTrue("switch off: old entries stay at refresh", images.has("poster-old"))
        assertEquals(ToggleableState.Off, screen.tagged("settings_auto_cleanup")!!.config[SemanticsProperties.ToggleableState])
        screen.clickTag("settings_auto_cleanup")
        // Also waits for busy to clear, so the save has finished before the next start reads the
        // switch.
        screen.waitFor("switch stored") { prefs.getBoolean("auto_clean_images", false) && !model.state.value.busy }
        // The next start: a new process reads the switch and cleans at its first refresh.
        images = seed()
        val (_, next) = openSettings()
        assertEquals(ToggleableState.On, next.tagged("settings_auto_cleanup")!!.config[SemanticsProperties.ToggleableState])
        next.waitFor("old entry removed") { !images.has("poster-old") }
        assertTrue(images.has("poster-new"))
        // The index is rewritten without the removed key and keeps the remaining one.
        val index = AtomicTextStorage(app.cacheDir.resolve("hitv-poster-index-v1.json")).read()!!
        assertFalse("poster-old" in index)
        assertTrue("poster-new" in index)
    }
}
