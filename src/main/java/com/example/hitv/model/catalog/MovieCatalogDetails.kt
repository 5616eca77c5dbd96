package com.example.hitv.model.catalog

/** Movie-only catalog metadata, including total runtime when known. */
data class MovieCatalogDetails(val runtimeMinutes: Int? = null) : CatalogDetails {
    init {
        // Zero is accepted; only negative runtimes are rejected.
        require(runtimeMinutes == null || runtimeMinutes >= 0) { "Runtime must be null or nonnegative." }
    }
}
