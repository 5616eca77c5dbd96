/*
 * Holds one cast credit: id, name, optional character and profile path.
 */
package com.example.hitv.data.discovery

data class CastMember(
    val id: Long,
    val name: String,
    val character: String?,
    val profilePath: String?,
)
