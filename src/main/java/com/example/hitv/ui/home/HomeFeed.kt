/*
 * Builds a read-only home feed from an optional featured title and movie and series rows, dropping
 * any title whose key has already appeared earlier. One set of seen keys is passed along in order:
 * the featured title, then movies, then series. The titles list joins them in that same order.
 */
package com.example.hitv.ui.home

import com.example.hitv.model.MediaKey
import java.util.ArrayList
import java.util.Collections

internal class HomeFeed private constructor(
    val featured: HomeTitle?,
    val movies: List<HomeTitle>,
    val series: List<HomeTitle>,
) {
    val titles: List<HomeTitle> = (listOfNotNull(featured) + movies + series).snapshot()

    companion object {
        fun from(
            movies: List<HomeTitle> = emptyList(),
            series: List<HomeTitle> = emptyList(),
            featured: HomeTitle? = movies.firstOrNull() ?: series.firstOrNull(),
        ): HomeFeed {
            // Putting the featured key in the set first keeps that title out of its own row, so it
            // is shown only once.
            val seen = featured?.key?.let { mutableSetOf(it) } ?: mutableSetOf<MediaKey>()
            return HomeFeed(
                featured = featured,
                movies = movies.uniqueByKey(seen).snapshot(),
                series = series.uniqueByKey(seen).snapshot(),
            )
        }

        // Keeps only titles whose key has not been seen yet, recording each new key.
        private fun List<HomeTitle>.uniqueByKey(
            seen: MutableSet<MediaKey>,
        ): List<HomeTitle> = filter { seen.add(it.key) }

        // Copying before wrapping means later changes to the caller's list do not reach the feed.
        private fun <T> List<T>.snapshot(): List<T> =
            Collections.unmodifiableList(ArrayList(this))
    }
}
