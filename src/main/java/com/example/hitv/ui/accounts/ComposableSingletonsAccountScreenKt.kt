package com.example.hitv.ui.accounts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.example.hitv.R

// Shared, capture-free composable lambdas used by the account screen
internal object `ComposableSingletons$AccountScreenKt` {
    private val backButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_back))
    }

    /**
     * The "account_loading" tag is how tests find the loading row, so renaming it breaks those
     * lookups. The indicator has no progress value and spans the full item width.
     */
    private val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("account_loading")
        )
    }

    private val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.catalog_retry))
    }

    private val logoutButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_logout))
    }

    /**
     * Each key given to composableLambdaInstance is fixed and unique in this object. Changing a
     * key changes the group identity Compose records for that content.
     *
     * tracked is false throughout because no body captures state that could change, so none needs
     * invalidating on its own.
     */
    private val codeLabel: @Composable () -> Unit = asComposable(
        composableLambdaInstance(
            -1572620450, false,
            @Composable {
                Text(text = stringResource(R.string.account_code))
            }
        )
    )

    private val verifyButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_verify))
    }

    private val loginButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_login))
    }

    private val emailLabel: @Composable () -> Unit = asComposable(
        composableLambdaInstance(
            1701072894, false,
            @Composable {
                Text(text = stringResource(R.string.account_email))
            }
        )
    )

    private val passwordLabel: @Composable () -> Unit = asComposable(
        composableLambdaInstance(
            453164789, false,
            @Composable {
                Text(text = stringResource(R.string.account_password))
            }
        )
    )

    private val guestButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_guest))
    }

    // Unchecked view of a lambda instance as the composable function type it implements. Content
    // with a receiver is held as a plain literal: the compiler already wraps each literal in a
    // lambda instance, and a second wrapper hands it on as arity 2, which fails for arity 3.
    @Suppress("UNCHECKED_CAST")
    private fun <T> asComposable(lambda: ComposableLambda): T = lambda as T

    /**
     * The getters return the same stored instance on every call. Callers therefore pass a value
     * that is equal across recompositions and is not reallocated.
     */
    internal fun getCodeLabel(): @Composable () -> Unit {
        return codeLabel
    }

    internal fun getGuestButtonContent(): @Composable RowScope.() -> Unit {
        return guestButtonContent
    }

    internal fun getLogoutButtonContent(): @Composable RowScope.() -> Unit {
        return logoutButtonContent
    }

    internal fun getBackButtonContent(): @Composable RowScope.() -> Unit {
        return backButtonContent
    }

    internal fun getLoadingItem(): @Composable LazyItemScope.() -> Unit {
        return loadingItem
    }

    internal fun getRetryButtonContent(): @Composable RowScope.() -> Unit {
        return retryButtonContent
    }

    internal fun getEmailLabel(): @Composable () -> Unit {
        return emailLabel
    }

    internal fun getVerifyButtonContent(): @Composable RowScope.() -> Unit {
        return verifyButtonContent
    }

    internal fun getPasswordLabel(): @Composable () -> Unit {
        return passwordLabel
    }

    internal fun getLoginButtonContent(): @Composable RowScope.() -> Unit {
        return loginButtonContent
    }
}
