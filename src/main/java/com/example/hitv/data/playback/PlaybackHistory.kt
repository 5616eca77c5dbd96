package com.example.hitv.data.playback

import com.example.hitv.model.catalog.CatalogTitle

// Keeps only the identifying and artwork fields; everything else falls back to defaults.
fun CatalogTitle.historySnapshot(): CatalogTitle = CatalogTitle(
    tmdbId = tmdbId,
    mediaType = mediaType,
    title = title,
    originalTitle = originalTitle,
    originalLanguage = originalLanguage,
    poster = poster,
    backdrop = backdrop,
)
