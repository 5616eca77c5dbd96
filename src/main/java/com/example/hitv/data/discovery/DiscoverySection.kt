/*
 * One home row: the titles of one media type under one category, identified by id.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle

data class DiscoverySection(
    val id: String,
    val mediaType: MediaType,
    val category: Category,
    val titles: List<CatalogTitle>,
)
