/*
 * Draws one genre as a pill showing its name text, taking the genre at index i from the held list,
 * where i must be in range.
 */
package com.example.hitv.ui.discovery

import androidx.compose.runtime.Composable

import com.example.hitv.model.catalog.CatalogGenre

class GenreItemContent(
    private val items: List<CatalogGenre>,
) {
  @Composable
  operator fun invoke(
      scope: androidx.compose.foundation.lazy.LazyItemScope,
      i: Int,
  ) {
    val genre = items[i]
    Pill(genre.name.text)
  }
}
