package com.example.hitv.ui.monetization

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.hitv.R
import com.example.hitv.data.monetization.DemoOffer

private val LockerMuted = Color(0xFFC4B9D2)
private val LockerGreen = Color(0xFFA7E9C3)

@Composable
fun OfferCard(offer: DemoOffer, number: Int, onDetails: () -> Unit) {
    // These two offers show the modal strings instead of their own title and action.
    val developerOnlyShell = offer.id in setOf("light-lab", "caption-gallery")
    // Only read when developerOnlyShell is true: "light-lab" takes the _one strings and
    // "caption-gallery" the _two strings.
    val preferDeveloperTitle = offer.id == "light-lab"
    // The whole card is the click target for onDetails. Tests can find it by "locker_view_<id>"
    // and its content row by "locker_offer_<id>".
    Surface(
        onClick = onDetails,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("locker_view_${offer.id}"),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF21182E),
        border = BorderStroke(1.dp, if (offer.verified) Color(0xFF315D46) else Color(0xFF3D2C52)),
    ) {
        Row(
            Modifier.testTag("locker_offer_${offer.id}").padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(30.dp)
                    .background(if (offer.verified) Color(0xFF284332) else Color(0xFF3C2858), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A verified offer replaces its position number with a check, so number is shown
                // only for unverified offers.
                if (offer.verified) {
                    // The icon is decorative because the status line below already states the
                    // verified state in text.
                    Icon(
                        painterResource(R.drawable.locker_check),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = LockerGreen,
                    )
                } else {
                    Text(
                        number.toString(),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                        color = Color(0xFFDDCFFF),
                    )
                }
            }
            // Weight makes the text take the row width left after the 30dp badge and the 10dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (developerOnlyShell) {
                        stringResource(
                            if (preferDeveloperTitle) R.string.locker_modal_one else R.string.locker_modal_two,
                        )
                    } else {
                        offer.title
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (developerOnlyShell) {
                        stringResource(
                            if (preferDeveloperTitle) R.string.locker_modal_one_action else R.string.locker_modal_two_action,
                        )
                    } else {
                        // A blank requiredAction, empty or whitespace only, falls back to the
                        // summary, so this line is never left empty just because no action is set.
                        offer.requiredAction.ifBlank { offer.summary }
                    },
                    color = LockerMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The status depends only on verified, including for the two offers above.
                Text(
                    stringResource(
                        if (offer.verified) R.string.locker_modal_verified else R.string.locker_modal_requirements,
                    ),
                    color = if (offer.verified) LockerGreen else Color(0xFFCEB5FF),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
