/*
 * Describes one movie or TV show with localized text, images, rating, genres, dates and details,
 * and rejects at construction any combination that disagrees. The requested locale of the title
 * text anchors the overview and the genre names, and the media type anchors the genres, dates and
 * details. Genres are deduplicated by ID into an unmodifiable copy, and the key built from media
 * type and ID lets CatalogSnapshot drop duplicate titles.
 */
package com.example.hitv.model.catalog

import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType

class CatalogTitle(
    val tmdbId: Long,
    val mediaType: MediaType,
    val title: LocalizedText,
    val originalTitle: String,
    val originalLanguage: String,
    val overview: LocalizedText? = null,
    val poster: CatalogImageReference? = null,
    val backdrop: CatalogImageReference? = null,
    val rating: CatalogRating? = null,
    genres: List<CatalogGenre> = emptyList(),
    val releaseDate: CatalogDate? = null,
    val firstAirDate: CatalogDate? = null,
    val details: CatalogDetails? = null,
) {
    /**
     * Derived from the title text, so every locale comparison in init uses the title's locale as
     * its reference.
     */
    val requestedLocale: String get() = title.requestedLocale
    /**
     * For example, a TV show with ID 1399 gets a key whose stableId is TV:1399.
     */
    val key: MediaKey = MediaKey(mediaType, tmdbId.toString())
    /**
     * Assigned at the end of init, after all checks pass, from the genres constructor parameter.
     */
    val genres: List<CatalogGenre>

    init {
        require(tmdbId > 0) { "TMDB content ID must be positive." }
        require(originalTitle.isNotBlank()) { "Original title must not be blank." }
        require(originalLanguage.isNotBlank()) { "Original language must not be blank." }
        require(overview == null || requestedLocale.equals(overview.requestedLocale, ignoreCase = true)) {
            "Title and overview must belong to the same metadata request."
        }
        listOfNotNull(title, overview).forEach { text ->
            if (text.provenance == LocalizationProvenance.ORIGINAL_LANGUAGE) {
                // Only the language part of the resolved locale is compared, so pt-BR gives pt and
                // matches originalLanguage pt. A null resolved locale never matches, because
                // originalLanguage is already known to be nonblank.
                require(originalLanguage.equals(text.resolvedLocale?.substringBefore('-'), ignoreCase = true)) {
                    "Original-language provenance must match the original language."
                }
            }
        }
        require(genres.all { it.mediaType == mediaType }) { "Genre media type must match the title." }
        require(genres.all {
            requestedLocale.equals(it.name.requestedLocale, ignoreCase = true)
        }) { "Genres must belong to the same metadata request as the title." }
        require(releaseDate == null || mediaType == MediaType.MOVIE) { "Release date belongs to movies." }
        require(firstAirDate == null || mediaType == MediaType.TV) { "First-air date belongs to TV." }
        // This when has no else branch, so adding a CatalogDetails subtype stops it compiling
        // until the new subtype is handled here.
        require(details == null || when (details) {
            is MovieCatalogDetails -> mediaType == MediaType.MOVIE
            is TvCatalogDetails -> mediaType == MediaType.TV
        }) { "Details media type must match the title." }

        // Keeps the first genre for each ID, in input order.
        this.genres = immutableSnapshot(LinkedHashMap<Int, CatalogGenre>().also { byId ->
            genres.forEach { byId.putIfAbsent(it.id, it) }
        }.values)
    }
}
