/*
 * Home catalog state: loading, content that may be stale, refreshing or carrying an issue, or a
 * failure holding only an issue.
 */
package com.example.hitv.data.catalog

import com.example.hitv.model.catalog.CatalogSnapshot

sealed interface CatalogLoad {
    data object Loading : CatalogLoad
    data class Content(
        val snapshot: CatalogSnapshot,
        val stale: Boolean,
        val refreshing: Boolean = false,
        val issue: CatalogIssue? = null
    ) : CatalogLoad

    data class Failure(val issue: CatalogIssue) : CatalogLoad
}
