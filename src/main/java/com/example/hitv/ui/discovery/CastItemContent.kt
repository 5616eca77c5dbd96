/*
 * Renders one cast member cell in a lazy list by looking up the member at index i in the held
 * list. The cell is a column 100 dp wide that stacks a circular portrait, the member's name and,
 * when present, the character they play.
 */
package com.example.hitv.ui.discovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.hitv.data.discovery.CastMember

class CastItemContent(
    private val items: List<CastMember>,
) {
  @Composable
  operator fun invoke(
      scope: androidx.compose.foundation.lazy.LazyItemScope,
      i: Int,
  ) {
    // The list is indexed directly, so i must lie within the bounds of items; an index out of
    // range throws.
    val member = items[i]
    Column(
        modifier = Modifier.width(100.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      // The 96 dp portrait leaves 4 dp of the 100 dp column free.
      Artwork(
          path = member.profilePath,
          modifier = Modifier.size(96.dp).clip(CircleShape),
      )
      Text(
          text = member.name,
          style = MaterialTheme.typography.titleSmall,
          maxLines = 2,
          overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
      )
      // When the character is null, the role line is left out entirely.
      if (member.character != null) {
        Text(
            text = member.character,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
      }
    }
  }
}
