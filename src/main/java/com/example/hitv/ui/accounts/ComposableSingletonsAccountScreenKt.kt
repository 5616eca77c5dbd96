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
    private val `lambda$_9227799`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_back))
    }

    /**
     * The "account_loading" tag is how tests find the loading row, so renaming it breaks those
     * lookups. The indicator has no progress value and spans the full item width.
     */
    private val `lambda$1190098631`: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("account_loading")
        )
    }

    private val `lambda$1690309583`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.catalog_retry))
    }

    private val `lambda$_922157579`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_logout))
    }

    /**
     * Each key given to composableLambdaInstance is unique in this object and tied to its field
     * name, with "_" standing for a minus sign: lambda$_1572620450 uses -1572620450. Changing a key
     * changes the group identity Compose records for that content.
     *
     * tracked is false throughout because no body captures state that could change, so none needs
     * invalidating on its own.
     */
    private val `lambda$_1572620450`: @Composable () -> Unit = asComposable(
        composableLambdaInstance(
            -1572620450, false,
            @Composable {
                Text(text = stringResource(R.string.account_code))
            }
        )
    )

    private val `lambda$2031510964`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_verify))
    }

    private val `lambda$540139073`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.account_login))
    }

    private val `lambda$1701072894`: @Composable () -> Unit = asComposable(
        composableLambdaInstance(
            1701072894, false,
            @Composable {
                Text(text = stringResource(R.string.account_email))
            }
        )
    )

    private val `lambda$453164789`: @Composable () -> Unit = asComposable(
        composableLambdaInstance(
            453164789, false,
            @Composable {
                Text(text = stringResource(R.string.account_password))
            }
        )
    )

    private val `lambda$_1761394024`: @Composable RowScope.() -> Unit = @Composable {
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
    internal fun `getLambda$_1572620450`(): @Composable () -> Unit {
        return `lambda$_1572620450`
    }

    internal fun `getLambda$_1761394024`(): @Composable RowScope.() -> Unit {
        return `lambda$_1761394024`
    }

    internal fun `getLambda$_922157579`(): @Composable RowScope.() -> Unit {
        return `lambda$_922157579`
    }

    internal fun `getLambda$_9227799`(): @Composable RowScope.() -> Unit {
        return `lambda$_9227799`
    }

    internal fun `getLambda$1190098631`(): @Composable LazyItemScope.() -> Unit {
        return `lambda$1190098631`
    }

    internal fun `getLambda$1690309583`(): @Composable RowScope.() -> Unit {
        return `lambda$1690309583`
    }

    internal fun `getLambda$1701072894`(): @Composable () -> Unit {
        return `lambda$1701072894`
    }

    internal fun `getLambda$2031510964`(): @Composable RowScope.() -> Unit {
        return `lambda$2031510964`
    }

    internal fun `getLambda$453164789`(): @Composable () -> Unit {
        return `lambda$453164789`
    }

    internal fun `getLambda$540139073`(): @Composable RowScope.() -> Unit {
        return `lambda$540139073`
    }
}
