/*
 * Streams the home catalog for a locale as CatalogLoad values, with cached content first and the
 * remote result second. The cache holds raw JSON that CatalogJson decodes. A cache hit is emitted
 * as stale and refreshing, and a miss as Loading. The fresh body is written back only after it
 * decodes. Errors map to a CatalogIssue, and the cached snapshot is kept when there is one.
 */
package com.example.hitv.data.catalog

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CachedCatalogRepository(
    private val remote: HomeRemote,
    private val cache: HomeCache,
    private val json: CatalogJson = CatalogJson(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CatalogRepository {
    override fun home(locale: String): Flow<CatalogLoad> = flow {
        // Any failure to read or decode the cache counts as a miss.
        val cached = try {
            cache.read(locale)?.let { json.decode(it, locale) }
        } catch (error: Exception) {
            null
        }
        if (cached == null) emit(CatalogLoad.Loading)
        else emit(CatalogLoad.Content(cached.snapshot, stale = true, refreshing = true))

        emit(
            try {
                val raw = remote.fetch(locale)
                // Stops before decoding if the collector was cancelled during the fetch.
                currentCoroutineContext().ensureActive()
                val fresh = json.decode(raw, locale)
                try {
                    // Only an IOException from this write is ignored; any other exception falls to
                    // the outer handler and is reported as an issue.
                    cache.write(locale, raw)
                } catch (error: IOException) {
                    // A failed cache write still returns the fresh content.
                }
                CatalogLoad.Content(fresh.snapshot, stale = fresh.stale)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // HTTP errors are not split by status here, so every BackendHttpException is
                // SERVICE, and exceptions not listed are CONNECTION.
                val issue = when (error) {
                    is BackendNotConfigured -> CatalogIssue.NOT_CONFIGURED
                    is CatalogContractException -> CatalogIssue.INVALID_RESPONSE
                    is BackendHttpException -> CatalogIssue.SERVICE
                    else -> CatalogIssue.CONNECTION
                }
                // With a cached snapshot, the failure is shown as stale content plus the issue;
                // without one, it becomes Failure.
                if (cached != null) CatalogLoad.Content(cached.snapshot, stale = true, issue = issue)
                else CatalogLoad.Failure(issue)
            },
        )
    }.flowOn(dispatcher)
}
