/*
 * Holds the whole discovery UI state in one MutableStateFlow and exposes it read-only. Each action
 * updates that state and, when data is needed, launches a repository flow in viewModelScope whose
 * emissions go to a collector object that receives this view model. Each kind of load has its own
 * Job, and starting a new load of a kind cancels the previous one, so only the latest request of
 * each kind keeps collecting. The user library is observed from construction, and its first load
 * starts immediately. Later writes to the library are gated by that load's flags.
 */
package com.example.hitv.ui.discovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hitv.data.discovery.CatalogQuery
import com.example.hitv.data.discovery.Category
import com.example.hitv.data.discovery.DiscoveryRepository
import com.example.hitv.data.discovery.Episode
import com.example.hitv.data.discovery.LibraryLimitException
import com.example.hitv.data.discovery.ResourceState
import com.example.hitv.data.discovery.UserLibrary
import com.example.hitv.data.playback.WatchContext
import com.example.hitv.data.playback.WatchHistoryEntry
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogTitle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DiscoveryViewModel(
    private val repository: DiscoveryRepository,
    internal val library: UserLibrary,
) : ViewModel() {
    /**
     * Internal rather than private, so code in the same module, such as the collectors handed this
     * view model, can write to it; the UI reads only the read-only view below.
     */
    internal val mutable = MutableStateFlow(DiscoveryState())
    val state: StateFlow<DiscoveryState> = mutable.asStateFlow()
    /**
     * One job per kind of load; each is cancelled before its replacement is assigned, so two loads
     * of one kind never run side by side.
     */
    private var homeJob: Job? = null
    private var browseJob: Job? = null
    private var genreJob: Job? = null
    private var searchJob: Job? = null
    private var detailJob: Job? = null
    private var seasonJob: Job? = null
    private var watchSeasonJob: Job? = null

    /**
     * The library state is collected before retryLibrary runs, and libraryLoading stays true until
     * that load ends, which keeps toggleSaved from writing too early.
     */
    init {
        viewModelScope.launch {
            library.state.collect(LibraryCollector(this@DiscoveryViewModel))
        }
        retryLibrary()
    }

    /**
     * Does nothing for an unchanged locale unless forced; otherwise every load except the
     * watch-season one is cancelled and all locale-dependent data is reset.
     */
    fun load(locale: String, force: Boolean = false) {
        if (mutable.value.locale == locale && !force) return
        homeJob?.cancel(); browseJob?.cancel(); genreJob?.cancel(); searchJob?.cancel(); detailJob?.cancel(); seasonJob?.cancel()
        mutable.update { it.copy(locale = locale, home = ResourceState(loading = true), browse = PagedTitles(), genres = ResourceState(), search = PagedTitles(), details = ResourceState(), episodes = ResourceState()) }
        // These run after the update above, so each reads the new locale; whatever is open is then
        // reloaded, e.g. a selected title and its season 2 are fetched again in the new locale.
        // Search skips the debounce.
        refreshHome(); loadBrowse(); loadGenres(); if (mutable.value.searchTerm.isNotBlank()) searchNow(false); mutable.value.selected?.let { loadDetails(it) }; mutable.value.seasonNumber?.let { loadSeason(it) }
    }

    fun navigate(destination: Destination) = mutable.update { it.copy(destination = destination) }
    fun selectNewsSource() = navigate(Destination.NEWS)
    /**
     * Closes the innermost open layer first: player, then season, then title, and only then
     * returns home.
     */
    fun back() = when {
        mutable.value.watch != null -> {
            watchSeasonJob?.cancel()
            mutable.update { it.copy(watch = null) }
        }
        mutable.value.seasonNumber != null -> { seasonJob?.cancel(); mutable.update { it.copy(seasonNumber = null, episodes = ResourceState()) } }
        mutable.value.selected != null -> { detailJob?.cancel(); mutable.update { it.copy(selected = null, details = ResourceState()) } }
        else -> navigate(Destination.HOME)
    }

    fun refreshHome() {
        // Without a locale no request is made and the previous home job keeps running.
        val locale = mutable.value.locale.takeIf(String::isNotBlank) ?: return
        homeJob?.cancel()
        homeJob = viewModelScope.launch {
            repository.home(locale).collect(HomeCollector(this@DiscoveryViewModel))
        }
    }

    /**
     * Genres depend only on the media type, so they are kept when the type is unchanged; e.g.
     * browse(MOVIE) then browse(TV) clears and reloads them.
     */
    fun browse(type: MediaType, category: Category? = Category.POPULAR, genre: Int? = null) {
        val typeChanged = mutable.value.browseType != type
        mutable.update { it.copy(destination = Destination.BROWSE, browseType = type, category = category, genre = genre, browse = PagedTitles(), genres = if (typeChanged) ResourceState() else it.genres) }
        loadBrowse()
        // Also reloads when genres never arrived for the current type.
        if (typeChanged || mutable.value.genres.data == null) loadGenres()
    }

    fun setGenre(id: Int?) = browse(mutable.value.browseType, mutable.value.category, id)

    fun loadGenres() {
        val current = mutable.value
        if (current.locale.isEmpty()) return
        genreJob?.cancel()
        genreJob = viewModelScope.launch {
            repository.genres(current.locale, current.browseType).collect(GenresCollector(this@DiscoveryViewModel))
        }
    }

    /**
     * Reads the current state, so callers must store category and genre before calling.
     */
    private fun browseQuery(): CatalogQuery = mutable.value.run { CatalogQuery(locale, browseType, category, genre) }

    fun loadBrowse(page: Int = 1) {
        if (mutable.value.locale.isEmpty()) return
        // A later page is ignored while any browse load runs, so repeated scroll triggers don't
        // cancel an in-flight page; page 1 always replaces the running load.
        if (page > 1 && browseJob?.isActive == true) return
        browseJob?.cancel()
        val query = browseQuery()
        // The first page shows the full loading state and later pages show loadingMore; any
        // earlier failure is cleared.
        mutable.update { it.copy(browse = it.browse.copy(loading = page == 1, loadingMore = page > 1, moreIssue = null, failedPage = null)) }
        // Pages are merged by PagedTitles.apply, which de-duplicates them by key, so a title that
        // appears on two pages is listed once.
        browseJob = viewModelScope.launch { repository.catalog(query, page).collect(BrowseCollector(this@DiscoveryViewModel, page)) }
    }

    /**
     * A failed page is retried before advancing; with neither a failed nor a next page there is
     * nothing more to load.
     */
    fun moreBrowse() { val page = mutable.value.browse.failedPage ?: mutable.value.browse.nextPage ?: return; loadBrowse(page) }

    fun setSearchTerm(term: String) {
        // Input is capped at 150 characters and stored as typed. A change only in surrounding
        // spaces, e.g. "star" to "star ", starts no new search.
        val value = term.take(150)
        val unchanged = value.trim() == mutable.value.searchTerm.trim()
        mutable.update { it.copy(searchTerm = value) }
        if (!unchanged) searchNow()
    }

    fun setSearchType(type: MediaType?) {
        if (mutable.value.searchType == type) return
        mutable.update { it.copy(searchType = type) }
        searchNow(false)
    }

    fun searchNow(debounce: Boolean = true) {
        searchJob?.cancel()
        val current = mutable.value
        val term = current.searchTerm.trim()
        // Results are reset first. With a blank term they stay empty and not loading, and no
        // request is made.
        mutable.update { it.copy(search = PagedTitles(loading = term.isNotEmpty())) }
        if (term.isEmpty() || current.locale.isEmpty()) return
        val query = CatalogQuery(current.locale, current.searchType, search = term)
        // Waits briefly while the user is typing so each keystroke doesn't start a request.
        searchJob = viewModelScope.launch { searchNow(debounce, query) }
    }

    /**
     * takeWhile ends collection as soon as the stored term or type differs from the query, so
     * results for an outdated query are never applied, even by a job that was not cancelled.
     */
    internal suspend fun collectSearch(query: CatalogQuery, page: Int) {
        repository.catalog(query, page)
            .takeWhile { mutable.value.run { searchType == query.type && searchTerm.trim() == query.search } }
            .collect(SearchResultCollector(this, page, query))
    }

    fun moreSearch() {
        // Also blocked while a first search, including its debounce, is still running.
        if (searchJob?.isActive == true) return
        val current = mutable.value
        val page = current.search.failedPage ?: current.search.nextPage ?: return
        val query = CatalogQuery(current.locale, current.searchType, search = current.searchTerm.trim())
        mutable.update { it.copy(search = it.search.copy(loadingMore = true, failedPage = null)) }
        searchJob = viewModelScope.launch { collectSearch(query, page) }
    }

    /**
     * Any open season belongs to the previous title, so it is closed before details load.
     */
    fun openTitle(title: CatalogTitle) {
        seasonJob?.cancel()
        mutable.update { it.copy(selected = title, seasonNumber = null, episodes = ResourceState()) }
        loadDetails(title)
    }

    fun retryDetails() { mutable.value.selected?.let(::loadDetails) }

    private fun loadDetails(title: CatalogTitle) {
        // The locale is captured now, so a later locale change needs load to refetch.
        detailJob?.cancel(); val locale = mutable.value.locale
        mutable.update { it.copy(details = ResourceState(loading = true)) }
        detailJob = viewModelScope.launch {
            repository.details(title.key, locale).collect(DetailsCollector(this@DiscoveryViewModel))
        }
    }

    fun loadSeason(number: Int) {
        val current = mutable.value
        // Loaded details are preferred over the selected title; only TV titles have seasons.
        val title = current.details.data?.title ?: current.selected ?: return
        if (title.mediaType != MediaType.TV) return
        seasonJob?.cancel()
        mutable.update { it.copy(seasonNumber = number, episodes = ResourceState(loading = true)) }
        seasonJob = viewModelScope.launch { repository.season(title.key, number, current.locale).collect(SeasonCollector(this@DiscoveryViewModel)) }
    }

    fun toggleSaved(title: CatalogTitle) {
        // One write at a time, and none before the library has loaded.
        if (mutable.value.saving || mutable.value.libraryLoading) return
        mutable.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                library.toggle(title)
            } catch (e: LibraryLimitException) {
                mutable.update { it.copy(libraryMessage = LibraryMessage.LIMIT_REACHED) }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.update { it.copy(libraryMessage = LibraryMessage.WRITE_FAILED) }
            } finally {
                mutable.update { it.copy(saving = false) }
            }
        }
    }

    /**
     * A WatchContext without a title is the demo, which openSource leaves open.
     */
    fun showWatchDemo() { mutable.update { it.copy(watch = WatchContext()) } }
    fun resumeHistory(entry: WatchHistoryEntry) {
        watchSeasonJob?.cancel()
        mutable.update {
            // The player resumes with only the saved episode in its list, so stepping finds no
            // neighbour until a season is loaded. An entry without a title falls back to the demo
            // in the saved format.
            it.copy(watch = entry.title?.let { title ->
                WatchContext(
                    title = title,
                    seasons = entry.seasons,
                    season = entry.season,
                    episode = entry.episode,
                    episodes = listOfNotNull(entry.episode),
                )
            } ?: WatchContext(demoFormat = entry.format))
        }
    }
    fun startWatch(episode: Episode? = null) {
        val current = mutable.value
        val title = current.details.data?.title ?: current.selected ?: return
        // An episode is accepted only for a TV title with a season open and that episode in the
        // loaded list. If episodes haven't loaded, the none call yields null, null != false is
        // true, and nothing starts.
        if (episode != null && (title.mediaType != MediaType.TV || current.seasonNumber == null || current.episodes.data?.episodes?.none { it.number == episode.number } != false)) return
        mutable.update {
            // Without an episode the player opens with no season and an empty episode list.
            it.copy(watch = WatchContext(
                title = title,
                seasons = current.details.data?.seasons.orEmpty(),
                season = if (episode != null) current.seasonNumber else null,
                episode = episode,
                episodes = if (episode != null) current.episodes.data?.episodes.orEmpty() else emptyList(),
            ))
        }
    }

    fun loadWatchSeason(number: Int) {
        val current = mutable.value
        val watch = current.watch ?: return
        val title = watch.title ?: return
        // Only seasons listed in the watch context can be loaded; the current episode is cleared
        // until the list arrives.
        if (title.mediaType != MediaType.TV || watch.seasons.none { it.number == number }) return
        watchSeasonJob?.cancel()
        mutable.update {
            it.copy(watch = watch.copy(
                season = number,
                episode = null,
                episodes = emptyList(),
                loadingEpisodes = true,
                episodeIssue = null,
            ))
        }
        watchSeasonJob = viewModelScope.launch {
            repository.season(title.key, number, current.locale).collect(WatchSeasonCollector(this@DiscoveryViewModel, title, number))
        }
    }

    /**
     * The episode must match both number and id in the player's current list; otherwise the state
     * is returned unchanged.
     */
    fun selectWatchEpisode(episode: Episode) = mutable.update {
        it.watch?.takeIf { watch ->
            watch.episodes.any { candidate ->
                candidate.number == episode.number && candidate.id == episode.id
            }
        }?.let { watch -> it.copy(watch = watch.copy(episode = episode)) } ?: it
    }

    fun stepWatchEpisode(delta: Int) {
        val watch = mutable.value.watch ?: return
        // The current episode is located by number. A delta other than 1 or -1 is ignored, and at
        // either end getOrNull yields null. E.g. on episode 3 of [1, 2, 3], stepping by 1 asks for
        // index 3 and nothing changes.
        val index = watch.episodes.indexOfFirst { it.number == watch.episode?.number }
        if (index < 0 || delta !in listOf(-1, 1)) return
        watch.episodes.getOrNull(index + delta)?.let(::selectWatchEpisode)
    }

    /**
     * Follows the watch screen marking the playing episode watched: the next episode of the season
     * is selected, while a movie, the demo or a season's last episode stays as it is.
     */
    fun markWatched() = stepWatchEpisode(1)

    /**
     * Leaves the player for the page of the title it plays; the demo has no title, so the player
     * stays open.
     */
    fun openSource() {
        val title = mutable.value.watch?.title ?: return
        // With the player open, back only closes the player and leaves any open title and season
        // as they were.
        back()
        // The title may already be open under the player; otherwise its page is opened.
        if (mutable.value.selected?.key != title.key) openTitle(title)
    }

    // Leaves the player, and any title or season open under it, for the discovery home.
    fun openDiscovery() {
        watchSeasonJob?.cancel(); detailJob?.cancel(); seasonJob?.cancel()
        // Locale, browse and search results are kept, so home and browse show their data again
        // without reloading.
        mutable.update { it.copy(watch = null, selected = null, details = ResourceState(), seasonNumber = null, episodes = ResourceState(), destination = Destination.HOME) }
    }

    fun retryLibrary() {
        // A previous failure is cleared before retrying, and saving is blocked again until the
        // load ends.
        mutable.update { it.copy(libraryLoading = true, libraryFailed = false) }
        viewModelScope.launch {
            try {
                library.load()
                mutable.update { it.copy(libraryLoading = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.update { it.copy(libraryLoading = false, libraryFailed = true) }
            }
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            // Only a failure is reported, through the same write-failed message used when saving
            // fails.
            try {
                library.clearHistory()
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.update { it.copy(libraryMessage = LibraryMessage.WRITE_FAILED) }
            }
        }
    }

    /**
     * Clears whichever library message is shown, limit or write failure.
     */
    fun dismissMessage() = mutable.update { it.copy(libraryMessage = null) }
}
