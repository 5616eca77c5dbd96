/*
 * Renders the whole account flow as one scrolling column, choosing among a signed-in profile card,
 * a verification-code step and a login/registration form from the AccountState passed in. Typed
 * email, password and code live only in this composable; each submit button hands them to the
 * AccountViewModel and then clears the secret field. Every input and action is disabled while the
 * state is unloaded or busy. A LaunchedEffect watches the sign-in, verification and verified flags
 * and drops focus and the keyboard whenever one changes. Errors appear above the main section, and
 * only some of them offer a retry.
 */
package com.example.hitv.ui.accounts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.accounts.AccountIssue
import com.example.hitv.data.accounts.AccountState

/**
 * Account screen with sign-in, registration, e-mail verification and signed-in management.
 */
@Composable
fun AccountScreen(
    state: AccountState,
    model: AccountViewModel,
    onBack: () -> Unit
) {
    // System back goes through the same onBack callback as the header and guest buttons, so every
    // exit leaves the screen the same way.
    BackHandler(onBack = onBack)
    // Only the login/register mode survives recreation through rememberSaveable; the typed fields
    // below use plain remember and start empty again after a configuration change.
    var registering by rememberSaveable { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // The keys restart the effect when the user signs in or out, when a verification address
    // appears or changes, or when verified flips, but not on busy or issue changes.
    LaunchedEffect(state.profile != null, state.verificationEmail, state.verified) {
        // After a successful verification the form falls back to login mode, so the user signs in
        // with the new account instead of seeing the register form again.
        if (state.verified) registering = false
        // Release focus and hide the keyboard whenever the account state changes.
        focusManager.clearFocus()
        keyboard?.hide()
    }

    // Shared by every field and button, so nothing can be edited or submitted until the state has
    // loaded and no request is running.
    val enabled = state.loaded && !state.busy

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("account_screen"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        item(key = "header") {
            TextButton(
                onClick = onBack,
                modifier = Modifier.testTag("account_back"),
                content = `ComposableSingletons$AccountScreenKt`.getBackButtonContent()
            )
            Text(
                text = stringResource(R.string.account_title),
                style = MaterialTheme.typography.headlineLarge
            )
            Text(
                text = stringResource(R.string.account_local_data),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The loading row appears both before the first load and during each busy request,
        // matching the cases where enabled is false.
        if (state.busy || !state.loaded) {
            item(key = "loading", content = `ComposableSingletons$AccountScreenKt`.getLoadingItem())
        }
        // The error row exists only while state.issue is non-null, and the message text comes from
        // accountMessage.
        state.issue?.let { issue ->
            item(key = "error") {
                Text(
                    text = stringResource(accountMessage(issue)),
                    modifier = Modifier.testTag("account_error"),
                    color = MaterialTheme.colorScheme.error
                )
                // Retry is offered only for network, service and storage failures.
                if (issue in setOf(AccountIssue.NETWORK, AccountIssue.SERVICE, AccountIssue.STORAGE)) {
                    // Retry still respects enabled, so pressing it once disables it until the busy
                    // request finishes.
                    TextButton(
                        onClick = model::retry,
                        enabled = enabled,
                        modifier = Modifier.testTag("account_retry"),
                        content = `ComposableSingletons$AccountScreenKt`.getRetryButtonContent()
                    )
                }
            }
        }

        // The profile is copied into a local val so the null check in the when below smart-casts
        // it inside the item lambda.
        val profile = state.profile
        // Branch order sets priority: a signed-in profile hides any pending verification, and the
        // login form shows only when neither is present. For example, a profile plus a
        // verificationEmail still shows the profile card.
        when {
            profile != null -> item(key = "profile") {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_profile"),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            stringResource(R.string.account_signed_in),
                            style = MaterialTheme.typography.titleLarge
                        )
                        // The address is forced left-to-right so that right-to-left layouts do not
                        // reorder its characters.
                        Text(
                            profile.email,
                            modifier = Modifier.testTag("account_profile_email"),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                textDirection = TextDirection.Ltr
                            )
                        )
                        Text(
                            stringResource(R.string.account_rights_notice),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Logout is disabled while busy like the other actions; the profile card
                        // goes away only once the state reports no profile.
                        OutlinedButton(
                            onClick = model::logout,
                            enabled = enabled,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("account_logout"),
                            content = `ComposableSingletons$AccountScreenKt`.getLogoutButtonContent()
                        )
                    }
                }
            }

            // This step is reached only when nobody is signed in but the state holds an address
            // waiting for a code.
            state.verificationEmail != null -> item(key = "verification") {
                Text(stringResource(R.string.account_verify_intro))
                // ASCII keyboard and left-to-right text keep the code entry free of
                // locale-specific input.
                OutlinedTextField(
                    value = verificationCode,
                    onValueChange = { verificationCode = it },
                    enabled = enabled,
                    singleLine = true,
                    label = `ComposableSingletons$AccountScreenKt`.getCodeLabel(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_code")
                )
                // The code is cleared right after the call, so a failed attempt needs a fresh
                // entry, and a blank code keeps the button disabled.
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        keyboard?.hide()
                        model.verify(state.verificationEmail, verificationCode)
                        verificationCode = ""
                    },
                    enabled = enabled && verificationCode.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_verify"),
                    content = `ComposableSingletons$AccountScreenKt`.getVerifyButtonContent()
                )
                // Leaves verification by dismissing it in the model and switching the local form
                // back to login mode.
                TextButton(
                    onClick = {
                        model.dismiss()
                        registering = false
                    },
                    enabled = enabled,
                    content = `ComposableSingletons$AccountScreenKt`.getLoginButtonContent()
                )
            }

            else -> item(key = "form") {
                // The confirmation shows above the form while state.verified is true, which also
                // forced login mode in the effect above.
                if (state.verified) {
                    Text(
                        stringResource(R.string.account_verified),
                        modifier = Modifier.testTag("account_verified"),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The title and the submit label read the same registering flag, so they always
                // name the same action.
                Text(
                    stringResource(if (registering) R.string.account_register else R.string.account_login),
                    style = MaterialTheme.typography.titleLarge
                )
                // The email entered here is kept across failed attempts and mode switches; only
                // the password is cleared.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    enabled = enabled,
                    singleLine = true,
                    label = `ComposableSingletons$AccountScreenKt`.getEmailLabel(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email
                    ),
                    textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_email")
                )
                Spacer(Modifier.height(12.dp))
                // The password is masked on screen and paired with a password keyboard type.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    enabled = enabled,
                    singleLine = true,
                    label = `ComposableSingletons$AccountScreenKt`.getPasswordLabel(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_password")
                )
                // The password hint appears only in register mode.
                if (registering) {
                    Text(
                        stringResource(R.string.account_password_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Chooses register or login from the mode at press time, then wipes the password.
                // Enabling needs a non-blank email but only a non-empty password, so a password of
                // spaces can still be submitted.
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        keyboard?.hide()
                        if (registering) {
                            model.register(email, password)
                        } else {
                            model.login(email, password)
                        }
                        password = ""
                    },
                    enabled = enabled && email.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_submit")
                ) { Text(stringResource(if (registering) R.string.account_register else R.string.account_login)) }
                // Switching mode also dismisses the current model state and clears the password,
                // while the typed email stays.
                TextButton(
                    onClick = {
                        registering = !registering
                        model.dismiss()
                        password = ""
                    },
                    enabled = enabled,
                    modifier = Modifier.testTag("account_switch")
                ) {
                    // The label names the other mode: in register mode it offers the
                    // existing-account route, otherwise account creation.
                    Text(
                        stringResource(
                            if (registering) R.string.account_have_account else R.string.account_create_account
                        )
                    )
                }
                // Continuing as a guest just leaves through onBack, the same as the header button.
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("account_guest"),
                    content = `ComposableSingletons$AccountScreenKt`.getGuestButtonContent()
                )
            }
        }
    }
}

/**
 * Turns each AccountIssue into a message resource. The when has no else branch, so it must cover
 * every AccountIssue value to compile, and a new value forces a new message here.
 */
private fun accountMessage(issue: AccountIssue): Int =
    when (issue) {
        AccountIssue.CONFIGURATION -> R.string.account_config_error
        AccountIssue.NETWORK -> R.string.account_network_error
        AccountIssue.CREDENTIALS -> R.string.account_credentials_error
        AccountIssue.INVALID_INPUT -> R.string.account_input_error
        AccountIssue.VERIFICATION -> R.string.account_code_error
        AccountIssue.EXPIRED -> R.string.account_expired
        AccountIssue.LIMITED -> R.string.account_limited
        AccountIssue.STORAGE -> R.string.account_storage_error
        AccountIssue.SERVICE -> R.string.account_service_error
        AccountIssue.SIGNED_OUT_OFFLINE -> R.string.account_signed_out_offline
    }
