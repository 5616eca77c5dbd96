/*
 * Contract for loading discovery data as flows of ResourceState: the home screen, catalog pages,
 * genres per media type, title details and a season's episodes.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType

import kotlinx.coroutines.flow.Flow

interface DiscoveryRepository {
    fun home(locale: String): Flow<ResourceState<DiscoveryHome>>
    fun catalog(query: CatalogQuery, page: Int): Flow<ResourceState<TitlePage>>
    fun genres(locale: String, type: MediaType): Flow<ResourceState<GenreList>>
    fun details(key: MediaKey, locale: String): Flow<ResourceState<TitleDetails>>
    fun season(key: MediaKey, number: Int, locale: String): Flow<ResourceState<SeasonEpisodes>>
}
