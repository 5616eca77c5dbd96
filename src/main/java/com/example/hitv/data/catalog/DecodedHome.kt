/*
 * Result of decoding: the catalog snapshot and the response's stale flag.
 */
package com.example.hitv.data.catalog

import com.example.hitv.model.catalog.CatalogSnapshot

data class DecodedHome(val snapshot: CatalogSnapshot, val stale: Boolean)
