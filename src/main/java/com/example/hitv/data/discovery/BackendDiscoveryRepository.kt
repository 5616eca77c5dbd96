/*
 * Fetches discovery data from the backend and exposes each kind (home, catalog or search pages,
 * title details, TV seasons, genres) as a Flow of ResourceState. Each public method validates its
 * input, builds a path and query parameters, and passes them with a DiscoveryJson decoder to the
 * shared request function. That function first emits a loading state from the cache, then fetches,
 * decodes, stores the raw body and emits the fresh result. If the fetch or decode fails, it emits
 * the cached data with an issue attached. The work runs on the injected dispatcher.
 */
package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.BackendClient
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Discovery repository: emits cached data first, then the backend result; cached data survives a failed fetch. */
class BackendDiscoveryRepository(
    private val client: BackendClient,
    private val cache: ResourceCache,
    private val json: DiscoveryJson = DiscoveryJson(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : DiscoveryRepository {
    override fun home(locale: String): Flow<ResourceState<DiscoveryHome>> = request(
        "/api/v1/home", mapOf("locale" to locale, "rows" to "extended"),
    ) { json.home(it, locale) }

    override fun catalog(query: CatalogQuery, page: Int): Flow<ResourceState<TitlePage>> {
        // Pages start at 1, and this check throws when called, before any flow is collected.
        require(page > 0)
        // A query without a type is sent as mediaType "all".
        val type = query.type?.wire() ?: "all"
        val parameters = linkedMapOf(
            "locale" to query.locale,
            "mediaType" to type,
            "page" to page.toString(),
            "pageSize" to "20",
        )
        query.category?.let { parameters["category"] = it.wire }
        query.genre?.let { parameters["genre"] = it.toString() }
        query.search?.let { parameters["q"] = it }
        // When a search is set, the request goes to the search endpoint with the same parameters,
        // so category and genre filters still apply.
        val path = if (query.search == null) "/api/v1/catalog" else "/api/v1/search"
        return request(path, parameters) { json.page(it, query, page) }
    }

    override fun details(key: MediaKey, locale: String): Flow<ResourceState<TitleDetails>> =
        request("/api/v1/titles/${key.mediaType.wire()}/${id(key)}", mapOf("locale" to locale)) {
            json.details(it, key, locale)
        }

    override fun season(
        key: MediaKey,
        number: Int,
        locale: String,
    ): Flow<ResourceState<SeasonEpisodes>> {
        // Only TV keys with season numbers from 0 to 9999 pass, so season 0 is accepted.
        require(key.mediaType == MediaType.TV && number in 0..9_999)
        return request(
            "/api/v1/titles/tv/${id(key)}/seasons/$number",
            mapOf("locale" to locale),
        ) { json.season(it, key, number, locale) }
    }

    override fun genres(locale: String, type: MediaType): Flow<ResourceState<GenreList>> =
        request(
            "/api/v1/genres", mapOf("locale" to locale, "mediaType" to type.wire()),
        ) { json.genres(it, locale) }

    private fun id(key: MediaKey): String {
        // The id must be 1 to 15 digits with no leading zero, so "603" passes and "0603" or "-1"
        // throws; the id is then placed in the path without escaping.
        require(Regex("[1-9][0-9]{0,14}").matches(key.contentId))
        return key.contentId
    }

    private fun <T : Any> request(
        path: String,
        parameters: Map<String, String>,
        decode: (String) -> Decoded<T>,
    ): Flow<ResourceState<T>> = flow {
        // The cache key sorts the parameters by name and URL-encodes the values, so one query
        // always maps to one key; home("en") gives "/api/v1/home?locale=en&rows=extended".
        val key = path + "?" + parameters.toSortedMap().entries.joinToString("&") { (name, value) ->
            "$name=${URLEncoder.encode(value, "UTF-8")}"
        }
        // A missing entry, or one that fails to decode, becomes null, so the first emission
        // carries no data.
        val cached = try {
            cache.read(key)?.let(decode)
        } catch (_: Exception) {
            null
        }
        // The first emission is always loading; it is marked stale and OFFLINE_CACHE only when a
        // cached body decoded.
        emit(
            ResourceState(
                cached?.data,
                loading = true,
                stale = cached != null,
                source = if (cached != null) MetadataSource.OFFLINE_CACHE else MetadataSource.UNKNOWN,
            ),
        )
        val next = try {
            val body = client.get(path, parameters)
            // Cancellation is checked after the network call and after decoding, so a cancelled
            // collector never decodes or caches.
            currentCoroutineContext().ensureActive()
            val current = decode(body)
            currentCoroutineContext().ensureActive()
            // The body is cached only after it decodes. Any exception other than IOException falls
            // to the outer catch and turns the result into an error.
            try {
                cache.write(key, body)
            } catch (_: IOException) {
                // A failed cache write does not affect the fresh result.
            }
            ResourceState(
                current.data,
                stale = current.stale,
                source = current.source,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not turn it into an error
            // state.
            throw error
        } catch (error: Exception) {
            // On failure the cached data is kept, if there was any, and issueFor maps the
            // exception to the issue shown.
            ResourceState(
                cached?.data,
                stale = cached != null,
                issue = issueFor(error),
                source = if (cached != null) MetadataSource.OFFLINE_CACHE else MetadataSource.UNKNOWN,
            )
        }
        emit(next)
    }.flowOn(dispatcher)
}
