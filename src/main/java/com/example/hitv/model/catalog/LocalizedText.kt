package com.example.hitv.model.catalog

/**
 * Localized user-facing text with explicit locale provenance.
 *
 * The requested and resolved locales travel with the text so callers can tell
 * whether the value is in the requested locale, a fallback, or unknown.
 */
data class LocalizedText(
    val text: String,
    val requestedLocale: String,
    val resolvedLocale: String? = null,
    val provenance: LocalizationProvenance = LocalizationProvenance.UNKNOWN,
) {
    init {
        // Blank text is rejected so missing metadata is modelled as a null LocalizedText instead
        // of an empty value.
        require(text.isNotBlank()) { "Localized text must not be blank; use null for missing metadata." }
        require(requestedLocale.isNotBlank()) { "Requested locale must not be blank." }
        require(resolvedLocale == null || resolvedLocale.isNotBlank()) {
            "Resolved locale must be null or nonblank."
        }
        // Every provenance is tied to what resolvedLocale may hold, and locale comparisons ignore
        // case, so "en-US" matches "en-us".
        when (provenance) {
            LocalizationProvenance.UNKNOWN ->
                require(resolvedLocale == null) { "Unknown provenance must not claim a resolved locale." }
            LocalizationProvenance.REQUESTED_LOCALE ->
                require(requestedLocale.equals(resolvedLocale, ignoreCase = true)) {
                    "Requested-locale provenance requires the matching resolved locale."
                }
            LocalizationProvenance.FALLBACK_LOCALE ->
                require(resolvedLocale != null && !requestedLocale.equals(resolvedLocale, ignoreCase = true)) {
                    "Locale fallback requires a known, different resolved locale."
                }
            LocalizationProvenance.ORIGINAL_LANGUAGE ->
                require(resolvedLocale != null) { "Original-language provenance requires a known resolved locale." }
        }
    }

    /** Whether the text is not in the requested locale; null when provenance is unknown. */
    val isFallback: Boolean?
        get() = when (provenance) {
            // Null means unknown, which is distinct from a confirmed non-fallback.
            LocalizationProvenance.UNKNOWN -> null
            LocalizationProvenance.REQUESTED_LOCALE -> false
            LocalizationProvenance.FALLBACK_LOCALE -> true
            LocalizationProvenance.ORIGINAL_LANGUAGE -> !requestedLocale.equals(resolvedLocale, ignoreCase = true)
        }
}
