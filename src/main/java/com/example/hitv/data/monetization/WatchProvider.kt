/*
 * Holds one watch provider's id, name, optional logo and list of kinds.
 */
package com.example.hitv.data.monetization

data class WatchProvider(
    val id: Int,
    val name: String,
    val logo: String?,
    val kinds: List<String>,
)
