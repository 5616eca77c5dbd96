/*
 * Loads article pages and single articles from the backend as flows of ArticleResource, and uses a
 * raw-JSON cache as a fallback. Both public methods check their input, then pass a path, a query
 * map and a decoder to request. request builds a sorted cache key, emits any decodable cached copy
 * as loading, then fetches, decodes and caches the raw body. Failures become an ArticleIssue that
 * keeps the cached data, except for not-found. All of this work runs on the injected dispatcher.
 */
package com.example.hitv.data.articles

import com.example.hitv.data.catalog.BackendClient
import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.catalog.BackendNotConfigured
import com.example.hitv.data.catalog.CatalogContractException
import com.example.hitv.data.discovery.Decoded
import com.example.hitv.data.discovery.LocalNetworkAccessRequired
import com.example.hitv.data.discovery.ResourceCache
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class BackendArticleRepository(
    private val client: BackendClient,
    private val cache: ResourceCache,
    private val json: ArticleJson = ArticleJson(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ArticleRepository {
    override fun page(
        locale: String,
        page: Int,
    ): Flow<ArticleResource<ArticlePage>> {
        // Pages are 1-based, and values outside 1 to 1,000,000 throw IllegalArgumentException as
        // soon as page is called, before any flow exists.
        require(page in 1..1_000_000)
        // The page size of 10 and v=2 go into the cache key as well as the request, so changing
        // either starts a separate cache entry.
        return request(
            path = "/api/v1/articles",
            parameters =
                mapOf(
                    "locale" to locale,
                    "page" to page.toString(),
                    "pageSize" to "10",
                    "v" to "2",
                ),
        ) { json.page(it, locale, page) }
    }

    override fun detail(
        locale: String,
        slug: String,
    ): Flow<ArticleResource<Article>> {
        // The slug goes into the path unencoded, so only slugs accepted by ArticleIdentity.valid
        // can reach the URL and the cache key.
        require(ArticleIdentity.valid(slug))
        return request(
            path = "/api/v1/articles/$slug",
            parameters = mapOf("locale" to locale, "v" to "2"),
        ) { json.detail(it, locale, slug) }
    }

    // Emits the cached copy (if any) while loading, then the backend result or an issue.
    private fun <T : Any> request(
        path: String,
        parameters: Map<String, String>,
        decode: (String) -> Decoded<T>,
    ): Flow<ArticleResource<T>> =
        flow {
            // Parameters are sorted by name and their values URL-encoded, so map order never
            // changes the key; page 2 in en-US gives
            // /api/v1/articles?locale=en-US&page=2&pageSize=10&v=2.
            val key =
                path +
                    "?" +
                    parameters.toSortedMap().entries.joinToString("&") { (name, value) ->
                        "$name=${URLEncoder.encode(value, "UTF-8")}"
                    }
            val cached =
                try {
                    // An entry that fails to read or decode counts as absent and does not fail the
                    // flow; cancellation is rethrown so the collector can still stop.
                    cache.read(key)?.let(decode)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
            // This is emitted even on a cache miss, so collectors see a loading state first; stale
            // is true only when cached data is shown.
            emit(ArticleResource(cached?.data, loading = true, stale = cached != null))
            val result =
                try {
                    val raw = client.get(path, parameters)
                    // Cancellation is checked after the network call and again after decoding, so
                    // a cancelled collector gets no result and nothing is cached.
                    currentCoroutineContext().ensureActive()
                    val decoded = decode(raw)
                    currentCoroutineContext().ensureActive()
                    try {
                        // The raw body is cached only after it decoded, so a malformed response
                        // never replaces a usable cached copy.
                        cache.write(key, raw)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Cache failures don't affect the fresh result.
                    }
                    // Here staleness comes from the decoder, not from the cache.
                    ArticleResource(decoded.data, stale = decoded.stale)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A 404 becomes NOT_FOUND, any other HTTP status becomes SERVICE, and any
                    // exception not listed counts as CONNECTION.
                    val issue =
                        when (error) {
                            is BackendHttpException ->
                                if (error.status == 404) {
                                    ArticleIssue.NOT_FOUND
                                } else {
                                    ArticleIssue.SERVICE
                                }
                            is CatalogContractException -> ArticleIssue.INVALID_RESPONSE
                            is BackendNotConfigured -> ArticleIssue.NOT_CONFIGURED
                            is LocalNetworkAccessRequired ->
                                ArticleIssue.LOCAL_NETWORK_PERMISSION
                            else -> ArticleIssue.CONNECTION
                        }
                    // On NOT_FOUND the cached copy is dropped so missing content is not shown; for
                    // every other issue the cached data is kept and flagged stale.
                    ArticleResource(
                        if (issue == ArticleIssue.NOT_FOUND) {
                            null
                        } else {
                            cached?.data
                        },
                        stale = cached != null && issue != ArticleIssue.NOT_FOUND,
                        issue = issue,
                    )
                }
            emit(result)
        }.flowOn(dispatcher)
}
