/*
 * Wraps optional loaded data with loading and stale flags, an optional issue, and its metadata
 * source.
 */
package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.CatalogIssue

data class ResourceState<out T>(
    val data: T? = null,
    val loading: Boolean = false,
    val stale: Boolean = false,
    val issue: CatalogIssue? = null,
    val source: MetadataSource = MetadataSource.UNKNOWN,
)
