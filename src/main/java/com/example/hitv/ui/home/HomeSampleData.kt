/*
 * Provides fixed sample content for the home screen: four movies and four series. Each has a slug
 * key of the matching media type, display text and an accent color, but no images or catalog
 * metadata. Both lists go to HomeFeed.from to build sampleHomeFeed, so their order decides the
 * featured title and the order of each row.
 */
package com.example.hitv.ui.home

import androidx.compose.ui.graphics.Color
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType

// Sample titles for the home screen.
internal val sampleMovies: List<HomeTitle> = listOf(
    HomeTitle(
        key = MediaKey(MediaType.MOVIE, "orbit-of-silence"),
        name = "Orbit of Silence",
        year = 2026,
        genre = "Sci-Fi",
        length = "1h 48m",
        description =
            "An unlikely signal draws a lone explorer beyond the last star map, toward a world that remembers every visitor.",
        accent = Color(0xFF8B5CF6),
    ),
    HomeTitle(
        key = MediaKey(MediaType.MOVIE, "the-amber-door"),
        name = "The Amber Door",
        year = 2026,
        genre = "Adventure",
        length = "1h 56m",
        description =
            "Two strangers discover a doorway that opens onto a different city each sunrise. Finding their way home means learning to trust each other.",
        accent = Color(0xFFD69456),
    ),
    HomeTitle(
        key = MediaKey(MediaType.MOVIE, "a-tide-of-stars"),
        name = "A Tide of Stars",
        year = 2025,
        genre = "Drama",
        length = "1h 39m",
        description =
            "A lighthouse keeper and a visiting astronomer follow an impossible constellation across one unforgettable summer.",
        accent = Color(0xFF4BAEAA),
    ),
    HomeTitle(
        key = MediaKey(MediaType.MOVIE, "midnight-frequency"),
        name = "Midnight Frequency",
        year = 2026,
        genre = "Thriller",
        length = "1h 44m",
        description =
            "A night-shift radio host receives a broadcast from tomorrow, with just one hour to change the story.",
        accent = Color(0xFF668BE0),
    ),
)

/**
 * Every key here uses MediaType.TV, so isSeries is true for each entry and false for each movie
 * above. None of these slugs repeats a movie slug.
 */
internal val sampleSeries: List<HomeTitle> = listOf(
    HomeTitle(
        key = MediaKey(MediaType.TV, "the-violet-archive"),
        name = "The Violet Archive",
        year = 2026,
        genre = "Mystery",
        length = "1 season",
        description =
            "A small-town archivist finds letters describing events that have yet to happen, all signed with her own name.",
        accent = Color(0xFFAA73B5),
    ),
    HomeTitle(
        key = MediaKey(MediaType.TV, "outpost-nineteen"),
        name = "Outpost Nineteen",
        year = 2025,
        genre = "Sci-Fi",
        length = "2 seasons",
        description =
            "At a remote weather station, a team of misfits discovers that the northern lights are carrying a message.",
        accent = Color(0xFF519BBE),
    ),
    HomeTitle(
        key = MediaKey(MediaType.TV, "the-slow-road-home"),
        name = "The Slow Road Home",
        year = 2026,
        genre = "Drama",
        length = "1 season",
        description =
            "Three siblings restore their grandfather's traveling bookshop and find a new beginning at every stop.",
        accent = Color(0xFFC17B71),
    ),
    HomeTitle(
        key = MediaKey(MediaType.TV, "glass-after-dark"),
        name = "Glass After Dark",
        year = 2026,
        genre = "Thriller",
        length = "1 season",
        description =
            "When every window in a city reflects the same empty room, a young architect searches for the building that holds the answer.",
        accent = Color(0xFF6978B8),
    ),
)

/**
 * No featured argument is given, so from picks the first movie, Orbit of Silence. It is then
 * dropped from the movie row because its key is already seen. The result has three movies, four
 * series and eight titles, with the featured title first. Reordering sampleMovies changes which
 * title is featured.
 */
internal val sampleHomeFeed: HomeFeed = HomeFeed.from(
    movies = sampleMovies,
    series = sampleSeries,
)
