/*
 * Shows a Credits button that sets a saved flag and, while the flag is true, renders an
 * attribution dialog. Pressing OK or dismissing the dialog clears the flag.
 */
package com.example.hitv.ui.discovery

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag

/**
 * Text-style button that opens a dialog with the TMDB attribution and a link
 * to themoviedb.org.
 */
@Composable
fun CatalogCredits() {
    // rememberSaveable keeps this flag across activity recreation such as rotation, so an open
    // dialog reappears afterwards.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // Read here during composition, because a CompositionLocal cannot be read inside the click
    // lambda.
    val uriHandler = LocalUriHandler.current

    TextButton(
        onClick = { showDialog = true },
        modifier = Modifier.testTag("catalog_credits_button")
    ) { Text("Credits") }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("TMDB Attribution") },
            text = {
                Text(
                    "This product uses the TMDB API but is not endorsed or certified by TMDB."
                )
            },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { uriHandler.openUri("https://www.themoviedb.org") }) {
                    // This link button sits in the dismiss slot, but opening the URI leaves the
                    // flag set, so the dialog stays open.
                    Text("themoviedb.org")
                }
            }
        )
    }
}
