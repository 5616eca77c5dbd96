/*
 * Holds an optional rating average and vote count, checking the range of any value that is
 * present.
 */
package com.example.hitv.model.catalog

data class CatalogRating(
    val average: Double? = null,
    val voteCount: Long? = null,
) {
    init {
        // Both bounds are inclusive, so 0.0 and 10.0 pass and 10.5 fails.
        require(average == null || (average.isFinite() && average in 0.0..10.0)) {
            "Rating average must be null or a finite number from 0 to 10."
        }
        require(voteCount == null || voteCount >= 0) { "Vote count must be null or nonnegative." }
    }
}
