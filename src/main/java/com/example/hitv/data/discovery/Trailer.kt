/*
 * Pairs a trailer's required url with an optional name.
 */
package com.example.hitv.data.discovery

data class Trailer(
    val name: String?,
    val url: String,
)
