/*
 * Groups catalog titles fetched for one locale, rejecting any title whose requested locale differs
 * (case ignored), and keeps each key once.
 */
package com.example.hitv.model.catalog

import com.example.hitv.model.MediaKey

class CatalogSnapshot(
    val requestedLocale: String,
    titles: List<CatalogTitle> = emptyList(),
) {
    init {
        require(requestedLocale.isNotBlank()) { "Requested locale must not be blank." }
        // The check runs on the raw parameter list before duplicates are dropped, so a later
        // duplicate with another locale still throws.
        titles.forEach { title ->
            require(requestedLocale.equals(title.requestedLocale, ignoreCase = true)) {
                "A catalog snapshot must contain a single requested metadata locale."
            }
        }
    }

    // Keeps the first title for each key, in input order.
    val titles: List<CatalogTitle> = immutableSnapshot(LinkedHashMap<MediaKey, CatalogTitle>().also { byKey ->
        titles.forEach { byKey.putIfAbsent(it.key, it) }
    }.values)
}
