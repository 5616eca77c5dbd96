package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogTitle

/**
 * Details for one provider title. [canPlay] is always false;
 * [providerReportsPlayback] carries the provider's playback flag.
 */
data class TitleDetails(
    val title: CatalogTitle,
    val cast: List<CastMember>,
    val trailers: List<Trailer>,
    val seasons: List<SeasonSummary>,
    val providerReportsPlayback: Boolean = false,
) {
    /**
     * The getter ignores providerReportsPlayback and every constructor argument, so no copy of
     * this object can make it true.
     */
    val canPlay: Boolean get() = false
}
