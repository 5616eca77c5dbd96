/*
 * One episode of a season; as decoded, id and number are positive.
 */
package com.example.hitv.data.discovery

data class Episode(
    val id: Long,
    val number: Int,
    val name: String?,
    val overview: String?,
    val stillPath: String?,
    val runtimeMinutes: Int?,
)
