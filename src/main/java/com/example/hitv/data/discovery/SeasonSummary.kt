/*
 * Carries one season's number, with name, episode count and poster path possibly absent.
 */
package com.example.hitv.data.discovery

data class SeasonSummary(
    val number: Int,
    val name: String?,
    val episodeCount: Int?,
    val posterPath: String?,
)
