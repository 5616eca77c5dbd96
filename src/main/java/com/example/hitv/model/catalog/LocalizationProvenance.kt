/*
 * Records how the locale of a localized text was obtained; ORIGINAL_LANGUAGE makes CatalogTitle
 * check that locale against its original language.
 */
package com.example.hitv.model.catalog

enum class LocalizationProvenance {
    REQUESTED_LOCALE,
    FALLBACK_LOCALE,
    ORIGINAL_LANGUAGE,
    UNKNOWN,
}
