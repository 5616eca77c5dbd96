/*
 * Holds an image file path with an optional language and validates both at construction.
 */
package com.example.hitv.model.catalog

data class CatalogImageReference(
    val path: String,
    val language: String? = null,
) {
    init {
        // For example, /a.jpg passes, while / and //host/a.jpg are rejected.
        require(
            path.startsWith("/") &&
                !path.startsWith("//") &&
                path.length > 1,
        ) { "Image reference must be a root-relative file path." }
        require(path.none { it == '?' || it == '#' || it == '\\' }) {
            "Image reference must not contain query, fragment, or backslash characters."
        }
        // A null language is allowed, but an empty or whitespace-only one is rejected.
        require(language == null || language.isNotBlank()) { "Image language must be null or nonblank." }
    }
}
