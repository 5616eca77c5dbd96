/*
 * Turns catalog titles into home screen display models and splits a snapshot into movie and series
 * lists for the home feed. Image URLs come from injected resolver functions; by default these
 * return null, so no URLs are produced.
 */
package com.example.hitv.ui.home

import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogImageReference
import com.example.hitv.model.catalog.CatalogSnapshot
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.ui.theme.HitvPurple

internal class CatalogHomeMapper(
    private val posterUrlFor: (CatalogImageReference) -> String? = { null },
    private val backdropUrlFor: (CatalogImageReference) -> String? = { null },
    private val genreSeparator: String = ", "
) {
    fun mapTitle(title: CatalogTitle): HomeTitle {
        // Movies take their release date and TV titles their first air date. The year is the first
        // four characters of that ISO 8601 string, so "2019-05-03" gives 2019.
        val primaryDate = when (title.mediaType) {
            MediaType.MOVIE -> title.releaseDate
            MediaType.TV -> title.firstAirDate
        }
        // An empty genre list gives null rather than an empty string. A blank resolved image URL
        // is treated as no URL.
        return HomeTitle(
            key = title.key,
            name = title.title.text,
            year = primaryDate?.iso8601?.substring(0, 4)?.toInt(),
            genre = title.genres.takeIf { it.isNotEmpty() }
                ?.joinToString(separator = genreSeparator) { it.name.text },
            length = null,
            description = title.overview?.text,
            accent = HitvPurple,
            posterUrl = title.poster?.let(posterUrlFor)?.ifBlank { null },
            backdropUrl = title.backdrop?.let(backdropUrlFor)?.ifBlank { null },
            catalogMetadata = title
        )
    }

    fun mapSnapshot(snapshot: CatalogSnapshot): HomeFeed {
        val allTitles = snapshot.titles.map(::mapTitle)

        // Every title goes into exactly one of the two lists, chosen by isSeries, and keeps its
        // snapshot order.
        return HomeFeed.from(
            movies = allTitles.filterNot(HomeTitle::isSeries),
            series = allTitles.filter(HomeTitle::isSeries)
        )
    }
}
