package com.example.hitv.ui.monetization

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.hitv.R

private val LockerPurple = Color(0xFF8B5CF6)
private val LockerMuted = Color(0xFFC4B9D2)

// Language picker of the locker screen; switches to four choices per row
// for Portuguese or when the scaled width does not fit.
@Composable
private fun LanguageChoices(
    language: String,
    onLanguage: (String) -> Unit,
) {
    Column(
        modifier = Modifier.testTag("locker_language"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = stringResource(R.string.locker_language),
            color = LockerMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        BoxWithConstraints {
            // The threshold grows with font scale but never drops below 342dp. At fontScale 1.3
            // the row needs 444.6dp; at 0.85 it still needs 342dp. Narrower widths get four chips
            // per row instead of seven.
            val useCompactChoices =
                language == "pt" || maxWidth < 342.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
            // The "pt" chip is added only while Portuguese is selected, and that case always uses
            // the four-per-row layout.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                maxItemsInEachRow = if (useCompactChoices) 4 else 7,
            ) {
                (LockerLanguages + if (language == "pt") listOf("pt" to "PT") else emptyList()).forEach { (code, label) ->
                    val shape = RoundedCornerShape(10.dp)
                    // A 48dp minimum in both directions keeps even two-letter chips at full
                    // touch-target size.
                    Surface(
                        onClick = { onLanguage(code) },
                        modifier = Modifier
                            .widthIn(min = 48.dp)
                            .heightIn(min = 48.dp)
                            .testTag("locker_language_$code")
                            .semantics {
                                // getValue throws NoSuchElementException unless every listed code,
                                // including "pt", has an entry in LanguageNames.
                                contentDescription = LanguageNames.getValue(code)
                                // The selected state plus the radio-button role let screen readers
                                // announce each chip as a radio button and whether it is chosen.
                                selected = code == language
                                role = Role.RadioButton
                            },
                        shape = shape,
                        color = if (language == code) LockerPurple else Color(0xFF21182E)
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Dark text sits on the selected purple fill and white text on the
                            // unselected dark fill.
                            Text(
                                text = label,
                                color = if (language == code) Color(0xFF090611) else Color.White,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}
