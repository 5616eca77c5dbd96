/*
 * Defines the curated catalog categories and the wire string each one sends to the backend.
 * fromWire maps a wire string back to its entry, and forType gives the categories offered for each
 * media type. CatalogQuery uses forType to reject a category that does not fit its type.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.MediaType

/** Curated catalog categories with their backend wire names. */
enum class Category(val wire: String) {
    TRENDING("trending"),
    POPULAR("popular"),
    TOP_RATED("top_rated"),
    NOW_PLAYING("now_playing"),
    UPCOMING("upcoming"),
    AIRING_TODAY("airing_today"),
    ON_THE_AIR("on_the_air"),
    ARABIC("arabic"),
    KOREAN("korean"),
    TURKISH("turkish"),
    INDIAN("indian"),
    ANIME("anime"),
    ANIMATION("animation"),
    ACTION("action"),
    COMEDY("comedy"),
    HORROR("horror"),
    FAMILY("family"),
    KIDS("kids"),
    CRIME("crime"),
    REALITY("reality"),
    DOCUMENTARY("documentary"),
    ;

    companion object {
        /**
         * Linear match on the wire string, so "top_rated" gives TOP_RATED, while null or an
         * unknown string gives null.
         */
        fun fromWire(wire: String?): Category? = entries.firstOrNull { it.wire == wire }

        /**
         * Movies get 16 categories and TV gets 13. NOW_PLAYING, UPCOMING, INDIAN, ANIMATION,
         * ACTION, COMEDY, HORROR and FAMILY are movie-only, and AIRING_TODAY, ON_THE_AIR, KIDS,
         * CRIME and REALITY are TV-only.
         */
        fun forType(type: MediaType): List<Category> = when (type) {
            MediaType.MOVIE -> listOf(
                TRENDING,
                POPULAR,
                TOP_RATED,
                NOW_PLAYING,
                UPCOMING,
                ARABIC,
                KOREAN,
                TURKISH,
                INDIAN,
                ANIME,
                ANIMATION,
                ACTION,
                COMEDY,
                HORROR,
                FAMILY,
                DOCUMENTARY,
            )

            MediaType.TV -> listOf(
                TRENDING,
                POPULAR,
                TOP_RATED,
                AIRING_TODAY,
                ON_THE_AIR,
                ARABIC,
                KOREAN,
                TURKISH,
                ANIME,
                KIDS,
                CRIME,
                REALITY,
                DOCUMENTARY,
            )
        }
    }
}
