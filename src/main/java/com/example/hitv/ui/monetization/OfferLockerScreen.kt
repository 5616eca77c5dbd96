package com.example.hitv.ui.monetization

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

@Composable
fun OfferLockerScreen(
    model: MonetizationViewModel,
    onSample: () -> Unit,
    onBack: () -> Unit,
    requestedTitle: String? = null,
    requestedServer: String? = null,
) {
    val deviceLanguage = LocalConfiguration.current.locales[0].language
    var language by rememberSaveable {
        // A device language that is not a key of LanguageNames falls back to "en";
        // rememberSaveable keeps a user's pick across recreation.
        mutableStateOf(if (deviceLanguage in LanguageNames) deviceLanguage else "en")
    }
    val baseContext = LocalContext.current
    // Rebuilt only when the language or base context changes. The copy leaves the base context's
    // configuration untouched.
    val localizedConfiguration = remember(baseContext, language) {
        // "zh" is shown as Simplified Chinese
        val localizedLocale = Locale.forLanguageTag(if (language == "zh") "zh-CN" else language)
        Configuration(baseContext.resources.configuration).apply {
            setLocale(localizedLocale)
            setLayoutDirection(localizedLocale)
        }
    }
    val localizedContext = remember(baseContext, localizedConfiguration) {
        baseContext.createConfigurationContext(localizedConfiguration)
    }
    // Read outside the Dialog so the same density can be provided again inside its window.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Drop focus and hide the keyboard when the locker opens
    LaunchedEffect(model) {
        // Keyed on model, so this runs again only for a different model, not on a language change.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Only "ar" switches to right-to-left; every other language stays left-to-right.
    CompositionLocalProvider(
        LocalResources provides localizedContext.resources,
        LocalLayoutDirection provides if (language == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // Outside taps do not dismiss, so onBack runs only through onDismissRequest. The content
        // sets its own width and draws behind the system bars.
        Dialog(
            onDismissRequest = onBack,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // The dialog window gets its own composition, so the localized values are provided again
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides localizedConfiguration,
                LocalDensity provides density
            ) {
                LockerBody(
                    model = model,
                    onSample = onSample,
                    onBack = onBack,
                    requestedTitle = requestedTitle,
                    requestedServer = requestedServer,
                    language = language,
                    onLanguageChange = { language = it },
                )
            }
        }
    }
}

private val LockerPurple = Color(0xFF8B5CF6)
private val LockerMuted = Color(0xFFC4B9D2)
private val LockerGreen = Color(0xFFA7E9C3)
private val LockerLanguages = listOf(
    "en" to "EN",
    "ar" to "عربي",
    "fr" to "FR",
    "es" to "ES",
    "hi" to "हिन्दी",
    "ko" to "한국어",
    "zh" to "中文"
)
/**
 * These keys decide which device languages the locker can open in.
 */
private val LanguageNames = mapOf(
    "en" to "English",
    "ar" to "العربية",
    "fr" to "Français",
    "es" to "Español",
    "hi" to "हिन्दी",
    "ko" to "한국어",
    "zh" to "简体中文",
    "pt" to "Português"
)
