/*
 * Shows the app's settings as a scrolling list of cards: language, account, storage, and a footer
 * note. The screen only reads the `SettingsState` passed in. User actions go to
 * `SettingsViewModel`, or to the caller's callbacks for account and language application. The
 * visibility of the language and clear-cache dialogs is kept here, not in the view model. It is
 * saved with `rememberSaveable`, and changing it does not touch the view model.
 * `viewModel.refresh()` is called once when the screen enters composition, so the caller must pass
 * a state that reflects that refresh for the usage figures and preferences to appear.
 */
package com.example.hitv.ui.settings

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.settings.AppLanguage

/**
 * Stateless with respect to settings data: every value shown comes from `state` or `accountEmail`,
 * and every change goes out through `viewModel` or a callback. Callers that omit the optional
 * callbacks get no-op lambdas, so the matching buttons do nothing. `onApplyLanguage` is required
 * because it is handed to `viewModel.selectLanguage` whenever a language row is tapped.
 */
@Composable
fun SettingsScreen(
    state: SettingsState,
    viewModel: SettingsViewModel,
    onWatchDemo: () -> Unit = {},
    onWatchHistory: () -> Unit = {},
    onMonetization: () -> Unit = {},
    onAccount: () -> Unit = {},
    accountEmail: String? = null,
    onEmbedDemo: () -> Unit = {},
    onOfferLocker: () -> Unit = {},
    onApplyLanguage: (AppLanguage) -> Unit
) {
    // Saved in instance state, so an open dialog stays open after a configuration change or
    // activity recreation instead of silently closing.
    var languageDialogVisible by rememberSaveable { mutableStateOf(false) }
    var clearCacheDialogVisible by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Gates every control that changes settings. For example, loaded=true and busy=false gives
    // true; loaded=true and busy=true, or loaded=false, gives false and disables the language
    // button, clear-cache button and cleanup switch.
    val idle = state.loaded && !state.busy
    // Keyed on `Unit`, so this runs once per entry into composition, not on each recomposition.
    // Leaving the screen and coming back triggers a fresh refresh.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Each item has a stable key, and keys must stay unique within this `LazyColumn` or it throws
    // at runtime.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("settings_screen"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item(key = "header") {
            Text(
                text = stringResource(R.string.brand_tagline),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.settings_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Shown only while a view-model operation is in progress, and it disappears when `busy`
        // clears.
        if (state.busy) {
            item(key = "busy") { CircularProgressIndicator() }
        }
        // The error message and retry button appear together only while `state.error` is true.
        if (state.error) {
            item(key = "error") {
                Text(
                    text = stringResource(R.string.settings_error),
                    color = MaterialTheme.colorScheme.error
                )
                // Disabled while busy, so a retry cannot start a second refresh while one is
                // already running.
                TextButton(onClick = viewModel::refresh, enabled = !state.busy) {
                    Text(stringResource(R.string.action_retry))
                }
            }
        }
        item(key = "language") {
            SettingsCard {
                Text(
                    text = stringResource(R.string.settings_language),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.settings_language_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Only opens the dialog; the language itself changes when a row inside the dialog
                // is tapped.
                OutlinedButton(
                    onClick = { languageDialogVisible = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_language"),
                    enabled = idle,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // Chooses the label from the stored preference. `SYSTEM` uses a localized
                    // string, and any other language shows its own `nativeName`.
                    Text(
                        text = if (state.preferences.language == AppLanguage.SYSTEM) {
                            stringResource(R.string.settings_system_language)
                        } else {
                            state.preferences.language.nativeName
                        }
                    )
                }
            }
        }
        // Unlike the other cards, the account button is not tied to `idle`, so it stays usable
        // while settings are loading or busy.
        item(key = "account") {
            SettingsCard {
                Text(
                    text = stringResource(R.string.account_title),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = accountEmail ?: stringResource(R.string.account_guest_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedButton(
                    onClick = onAccount,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_account")
                ) {
                    Text(
                        stringResource(
                            if (accountEmail == null) {
                                R.string.account_login
                            } else {
                                R.string.account_profile
                            }
                        )
                    )
                }
            }
        }
        item(key = "cache") {
            SettingsCard {
                Text(
                    text = stringResource(R.string.settings_storage),
                    style = MaterialTheme.typography.titleMedium
                )
                // When `usage` is null, all three usage lines are skipped while the limits text,
                // clear button and cleanup switch still render.
                state.usage?.let { usage ->
                    Text(
                        text = stringResource(
                            R.string.settings_disk_usage,
                            Formatter.formatShortFileSize(context, usage.diskBytes)
                        ),
                        modifier = Modifier.testTag("settings_disk_usage")
                    )
                    Text(
                        text = stringResource(
                            R.string.settings_memory_usage,
                            Formatter.formatShortFileSize(context, usage.memoryBytes)
                        )
                    )
                    Text(
                        text = stringResource(
                            R.string.settings_metadata_usage,
                            Formatter.formatShortFileSize(
                                context,
                                usage.protectedMetadataBytes
                            )
                        ),
                        modifier = Modifier.testTag("settings_protected_usage"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    text = stringResource(R.string.settings_cache_limits),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = stringResource(R.string.settings_cache_protected),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Opens a confirmation dialog instead of clearing immediately; the actual clear
                // happens only from that dialog's confirm button.
                OutlinedButton(
                    onClick = { clearCacheDialogVisible = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_clear_cache"),
                    enabled = idle,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(stringResource(R.string.settings_clear_temporary))
                }
                // The confirmation text depends solely on `state.cacheCleared`, so it stays
                // visible until the view model resets that flag.
                if (state.cacheCleared) {
                    Text(
                        text = stringResource(R.string.settings_cache_cleared),
                        modifier = Modifier.testTag("settings_cache_cleared"),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `weight(1f)` lets the label take the remaining width, which pushes the
                    // switch to the end of the row.
                    Text(
                        text = stringResource(R.string.settings_auto_cleanup),
                        modifier = Modifier.weight(1f)
                    )
                    // A controlled switch: `checked` comes from state, so a toggle only shows once
                    // the view model updates `preferences.autoCleanImages`.
                    Switch(
                        checked = state.preferences.autoCleanImages,
                        onCheckedChange = viewModel::setAutomaticCleanup,
                        modifier = Modifier.testTag("settings_auto_cleanup"),
                        enabled = idle
                    )
                }
                Text(
                    text = stringResource(R.string.settings_auto_cleanup_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The about section is currently not shown.
        if (false) {
            item(key = "about") {
                SettingsCard {
                    Text(
                        text = stringResource(R.string.settings_about),
                        style = MaterialTheme.typography.titleMedium
                    )
                    OutlinedButton(
                        onClick = onWatchDemo,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("settings_watch_demo"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(stringResource(R.string.watch_demo_stream))
                    }
                    OutlinedButton(
                        onClick = onWatchHistory,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("settings_watch_history"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(stringResource(R.string.watch_history_title))
                    }
                    OutlinedButton(
                        onClick = onEmbedDemo,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("settings_embed_demo"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(stringResource(R.string.embed_view_demo))
                    }
                    OutlinedButton(
                        onClick = onMonetization,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("settings_monetization"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(stringResource(R.string.monetization_token))
                    }
                    OutlinedButton(
                        onClick = onOfferLocker,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("settings_offer_locker"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text(stringResource(R.string.offer_locker_demo))
                    }
                }
            }
        }
        // The footer is always the last item, whatever the loading or error state.
        item(key = "footer") {
            Text(
                text = stringResource(R.string.settings_phase_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    // The dialog has only a cancel button. Picking a language is done by tapping a row, which also
    // closes the dialog.
    if (languageDialogVisible) {
        AlertDialog(
            onDismissRequest = { languageDialogVisible = false },
            confirmButton = {
                TextButton(onClick = { languageDialogVisible = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.settings_choose_language))
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Rows follow the enum's declaration order, one per entry.
                    AppLanguage.entries.forEach { language ->
                        val rowTag = language.tag.ifEmpty { "system" }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = state.preferences.language == language,
                                    onClick = {
                                        languageDialogVisible = false
                                        viewModel.selectLanguage(
                                            language = language,
                                            apply = onApplyLanguage
                                        )
                                    },
                                    role = Role.RadioButton
                                )
                                .padding(vertical = 8.dp)
                                .testTag("language_$rowTag"),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // `onClick` is null so the whole row, through `selectable` with the
                            // RadioButton role, is the only click target and carries the selection
                            // semantics.
                            RadioButton(
                                selected = state.preferences.language == language,
                                onClick = null
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            // `ContentOrLtr` lays out each native name by its own script, so
                            // right-to-left names render correctly even inside a left-to-right UI.
                            Text(
                                text = if (language == AppLanguage.SYSTEM) {
                                    stringResource(R.string.settings_system_language)
                                } else {
                                    language.nativeName
                                },
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    textDirection = TextDirection.ContentOrLtr
                                )
                            )
                        }
                    }
                }
            }
        )
    }
    // Confirming closes the dialog and then calls `clearTemporaryCache`. Dismissing, or pressing
    // cancel, only closes it and clears nothing.
    if (clearCacheDialogVisible) {
        AlertDialog(
            onDismissRequest = { clearCacheDialogVisible = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        clearCacheDialogVisible = false
                        viewModel.clearTemporaryCache()
                    },
                    modifier = Modifier.testTag("settings_confirm_clear")
                ) {
                    Text(stringResource(R.string.settings_clear_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { clearCacheDialogVisible = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = {
                Text(stringResource(R.string.settings_clear_temporary))
            },
            text = {
                Text(stringResource(R.string.settings_clear_confirm_text))
            }
        )
    }
}

/**
 * Wraps each settings section in a full-width rounded surface with 20dp padding and 12dp spacing
 * between children. The `ColumnScope` receiver lets callers use column-scoped modifiers on the
 * children.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}
