/*
 * Sealed parent of per-media details, whose subtype CatalogTitle checks against its media type.
 */
package com.example.hitv.model.catalog

sealed interface CatalogDetails
