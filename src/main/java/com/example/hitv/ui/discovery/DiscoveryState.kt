/*
 * Holds the whole discovery screen as one immutable value: the home feed, browse filters and
 * pages, search, the selected title's details and episodes, library status and the watch context.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.data.discovery.Category
import com.example.hitv.data.discovery.DiscoveryHome
import com.example.hitv.data.discovery.GenreList
import com.example.hitv.data.discovery.LibraryData
import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.SeasonEpisodes
import com.example.hitv.data.discovery.TitleDetails
import com.example.hitv.data.playback.WatchContext
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle

/**
 * The defaults describe the first frame: home and library start as loading, while genres, details
 * and episodes start empty. Browsing opens on movies in the popular category with no genre, and
 * search has no type filter. Since this is a data class, changes are made by copying it with
 * altered fields.
 */
data class DiscoveryState(
    val locale: String = "",
    val destination: Destination = Destination.HOME,
    val home: ResourceState<DiscoveryHome> = ResourceState(loading = true),
    val browseType: MediaType = MediaType.MOVIE,
    val category: Category? = Category.POPULAR,
    val genre: Int? = null,
    val browse: PagedTitles = PagedTitles(),
    val genres: ResourceState<GenreList> = ResourceState(),
    val searchTerm: String = "",
    val searchType: MediaType? = null,
    val search: PagedTitles = PagedTitles(),
    val selected: CatalogTitle? = null,
    val details: ResourceState<TitleDetails> = ResourceState(),
    val seasonNumber: Int? = null,
    val episodes: ResourceState<SeasonEpisodes> = ResourceState(),
    val library: LibraryData = LibraryData(),
    val libraryLoading: Boolean = true,
    val libraryFailed: Boolean = false,
    val saving: Boolean = false,
    val libraryMessage: LibraryMessage? = null,
    val watch: WatchContext? = null,
)
