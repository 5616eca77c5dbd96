/*
 * Shows content behind a local-network permission check that LocalBackendPolicy makes from the SDK
 * level and the backend URL. When the permission is required and missing, it asks once on its own.
 * It also exposes a request lambda through LocalCatalogPermissionRequest so descendants can ask
 * again. The launcher result and a resume observer both update the shared granted state, and
 * onGranted runs when access is newly obtained.
 */
package com.example.hitv.ui.discovery

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.hitv.data.discovery.LocalBackendPolicy

/**
 * Null when no permission is required, so callers can hide any request control; otherwise it holds
 * the request lambda provided below.
 */
val LocalCatalogPermissionRequest = staticCompositionLocalOf<(() -> Unit)?> { null }

@Composable
fun LocalBackendPermission(
    activity: ComponentActivity,
    baseUrl: String,
    onGranted: () -> Unit,
    content: @Composable () -> Unit,
) {
    val required = LocalBackendPolicy.requiresPermission(
        debug = false,
        sdk = Build.VERSION.SDK_INT,
        baseUrl = baseUrl,
    )
    // Keyed on baseUrl and saved across recreation, so the automatic prompt fires once per URL and
    // a later request can tell that the dialog was already shown.
    var asked by rememberSaveable(baseUrl) { mutableStateOf(false) }
    // Rebuilt when required changes; isGranted treats an unrequired permission as granted.
    var granted by remember(required) { mutableStateOf(activity.isGranted(required)) }
    // Lets the launcher, the request lambda and the observer call the newest onGranted without
    // being recreated.
    val currentGranted by rememberUpdatedState(onGranted)
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            granted = it
            if (it) currentGranted()
        }
    val request: () -> Unit = {
        when {
            activity.isGranted(required) -> currentGranted()
            // Already asked and the system won't show the dialog again: open the app's settings page.
            asked &&
                !activity.shouldShowRequestPermissionRationale(PERMISSION) ->
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            else -> {
                // Set before launching so the next call can detect that the system no longer shows
                // the dialog.
                asked = true
                launcher.launch(PERMISSION)
            }
        }
    }

    LaunchedEffect(required) {
        // The asked guard stops a second automatic prompt after recomposition or activity
        // recreation.
        if (required && !asked && !activity.isGranted(required)) {
            asked = true
            launcher.launch(PERMISSION)
        }
    }
    DisposableEffect(activity, required) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    val nextGranted = activity.isGranted(required)
                    // A grant made on the settings page only shows up on ON_RESUME; onGranted
                    // fires on a false-to-true change only, so repeated resumes don't call it
                    // again.
                    if (required && nextGranted && !granted) currentGranted()
                    granted = nextGranted
                }
            }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    CompositionLocalProvider(
        LocalCatalogPermissionRequest provides if (required) request else null,
    ) {
        content()
    }
}

/**
 * True whenever required is false, so callers need no separate branch for the unrequired case.
 */
private fun ComponentActivity.isGranted(required: Boolean) =
    !required ||
        checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED

private const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
