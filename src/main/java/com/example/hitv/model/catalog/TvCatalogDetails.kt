/*
 * Holds optional season, episode and per-episode runtime counts for a series, rejecting negatives
 * at construction.
 */
package com.example.hitv.model.catalog

/** TV-only catalog metadata without pretending a series has movie runtime. */
class TvCatalogDetails(
    val seasonCount: Int? = null,
    val episodeCount: Int? = null,
    episodeRuntimeMinutes: List<Int>? = null,
) : CatalogDetails {
    val episodeRuntimeMinutes: List<Int>? = episodeRuntimeMinutes?.let { immutableSnapshot(it) }

    init {
        require(seasonCount == null || seasonCount >= 0) { "Season count must be null or nonnegative." }
        require(episodeCount == null || episodeCount >= 0) { "Episode count must be null or nonnegative." }
        // A null list yields null, and null != false passes; an empty list passes because all() is
        // true for no elements.
        require(this.episodeRuntimeMinutes?.all { it >= 0 } != false) { "Episode runtimes must be nonnegative." }
    }
}
