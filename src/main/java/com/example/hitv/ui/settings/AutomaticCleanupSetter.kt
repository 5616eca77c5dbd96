/*
 * Forwards each Boolean toggle value to SettingsViewModel.setAutomaticCleanup as a private
 * function object.
 */
package com.example.hitv.ui.settings

private class AutomaticCleanupSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setAutomaticCleanup(value)
    }
}
