/*
 * Carries a decoded payload with the response's stale flag and metadata source.
 */
package com.example.hitv.data.discovery

data class Decoded<T>(
    val data: T,
    val stale: Boolean,
    val source: MetadataSource = MetadataSource.UNKNOWN,
)
