/*
 * Keeps the settings screen state in a StateFlow and runs each user action as one guarded
 * coroutine through operation. A call made while another action is busy is dropped, not queued.
 * The state starts unloaded, and refresh, started from init, reads the stored preferences, may
 * purge expired cache entries and records cache usage. The other actions return early until loaded
 * is true, then save new preferences before publishing them.
 */
package com.example.hitv.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hitv.data.settings.AppLanguage
import com.example.hitv.data.settings.SettingsStorage
import com.example.hitv.data.settings.TemporaryCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(
    private val storage: SettingsStorage,
    private val cache: TemporaryCache,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    /**
     * Only this class writes the flow; observers get the read-only view in state.
     */
    private val mutable = MutableStateFlow(SettingsState())
    val state = mutable.asStateFlow()

    init {
        refresh()
    }

    fun refresh() = operation {
        val settings = withContext(dispatcher) { storage.read() }
        // Set before cleanup, so if cleanup throws, the settings stay loaded but usage is not
        // refreshed.
        mutable.update { it.copy(preferences = settings, loaded = true) }
        if (settings.autoCleanImages) {
            cache.cleanExpired()
        }
        mutable.update { it.copy(usage = cache.usage()) }
    }

    fun selectLanguage(language: AppLanguage, apply: (AppLanguage) -> Unit) {
        // Before loading, preferences still holds the default SettingsState values, so writing a
        // copy would overwrite what is stored; picking the current language also writes nothing.
        if (!mutable.value.loaded || language == mutable.value.preferences.language) {
            return
        }
        operation {
            val next = mutable.value.preferences.copy(language = language)
            // Saving comes first, so if the write throws, apply is never called and the state
            // keeps the old language.
            withContext(dispatcher) { storage.write(next) }
            apply(language)
            mutable.update { it.copy(preferences = next) }
        }
    }

    fun setAutomaticCleanup(enabled: Boolean) {
        if (!mutable.value.loaded) {
            return
        }
        operation {
            val next = mutable.value.preferences.copy(autoCleanImages = enabled)
            withContext(dispatcher) { storage.write(next) }
            mutable.update { it.copy(preferences = next) }
            // Cleanup runs only when turning the option on, but usage is re-read either way.
            if (enabled) {
                cache.cleanExpired()
            }
            mutable.update { it.copy(usage = cache.usage()) }
        }
    }

    fun clearTemporaryCache() {
        if (!mutable.value.loaded) {
            return
        }
        operation {
            cache.clear()
            // cacheCleared becomes true only after clear returns without throwing.
            mutable.update { it.copy(usage = cache.usage(), cacheCleared = true) }
        }
    }

    // Runs one action at a time; marks the state busy while it runs and failed if it throws.
    private fun operation(block: suspend () -> Unit) {
        if (mutable.value.busy) {
            return
        }
        // Clearing error and cacheCleared here means both flags describe only the latest action.
        mutable.update { it.copy(busy = true, error = false, cacheCleared = false) }
        viewModelScope.launch {
            try {
                block()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                mutable.update { it.copy(error = true) }
            } finally {
                // This runs on success, failure and cancellation, so busy never stays stuck.
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}
