/*
 * Creates a SettingsViewModel backed by Android settings storage and the temporary cache from
 * HitvImages, both taken from the application context.
 */
package com.example.hitv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.settings.AndroidSettingsStorage
import com.example.hitv.data.settings.HitvImages
import com.example.hitv.ui.settings.SettingsViewModel

internal class SettingsViewModelFactory(
    private val activity: MainActivity
) : ViewModelProvider.Factory {
    /**
     * modelClass is not checked, and the new instance is cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(
        AndroidSettingsStorage(activity.applicationContext),
        HitvImages.get(activity.applicationContext).temporaryCache
    ) as T
}
