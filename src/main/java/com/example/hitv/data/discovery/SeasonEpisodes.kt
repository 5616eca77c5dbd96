/*
 * Pairs a media key and season number with that season's episodes.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.MediaKey

data class SeasonEpisodes(
    val key: MediaKey,
    val number: Int,
    val episodes: List<Episode>,
)
