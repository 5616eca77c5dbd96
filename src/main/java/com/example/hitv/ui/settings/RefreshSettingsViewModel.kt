/*
 * Exposes SettingsViewModel.refresh as a private no-argument function object.
 */
package com.example.hitv.ui.settings

private class RefreshSettingsViewModel(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
