/*
 * Holds cache sizes in bytes for disk, memory and protected metadata.
 */
package com.example.hitv.data.settings

data class CacheUsage(
    val diskBytes: Long,
    val memoryBytes: Long,
    val protectedMetadataBytes: Long,
)
