/*
 * Holds one page of catalog titles with its page number, an optional next page number, and a total
 * count whose exactness flag defaults to true.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogTitle

data class TitlePage(
    val items: List<CatalogTitle>,
    val page: Int,
    val nextPage: Int?,
    val totalItems: Int,
    val totalItemsExact: Boolean = true,
)
