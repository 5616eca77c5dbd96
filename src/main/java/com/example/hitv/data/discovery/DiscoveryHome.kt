/*
 * Home screen content: an optional featured title plus sections; titles lists the featured title
 * first, then each section's titles in order.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogTitle

data class DiscoveryHome(
    val featured: CatalogTitle?,
    val sections: List<DiscoverySection>,
) {
    val titles: List<CatalogTitle> get() = listOfNotNull(featured) + sections.flatMap { it.titles }
}
