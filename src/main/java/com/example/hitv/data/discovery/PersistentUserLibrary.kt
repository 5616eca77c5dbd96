/*
 * Keeps the user's saved titles and search history in a state flow backed by text storage. Every
 * read-modify-write runs on the dispatcher under one mutex and loads from storage first if needed.
 * Each new value is published only after it is written, so collectors never see unsaved data.
 */
package com.example.hitv.data.discovery

import com.example.hitv.model.catalog.CatalogTitle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PersistentUserLibrary(
    private val storage: TextStorage,
    private val codec: LibraryCodec = LibraryCodec(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : UserLibrary {
    private val mutable = MutableStateFlow(LibraryData())
    override val state: StateFlow<LibraryData> = mutable.asStateFlow()
    private val mutex = Mutex()
    private var loaded = false

    /**
     * Only called while the mutex is held; missing stored text starts an empty library.
     */
    private fun ensureLoaded() {
        if (!loaded) {
            mutable.value = storage.read()?.let(codec::decode) ?: LibraryData()
            loaded = true
        }
    }

    override suspend fun load() =
        withContext(dispatcher) {
            mutex.withLock {
                ensureLoaded()
            }
        }

    override suspend fun toggle(title: CatalogTitle) = mutate {
        val exists = titles.any { it.key == title.key }
        // Removing a title never hits the cap; adding a 501st throws, and new titles go first.
        if (!exists && titles.size >= 500) throw LibraryLimitException()
        copy(titles = if (exists) titles.filterNot { it.key == title.key } else listOf(title) + titles)
    }

    override suspend fun rememberSearch(query: String) {
        val normalized = query.trim()
        // Duplicates are dropped case-insensitively, keeping the newest: adding "Dune" to ["dune",
        // "Alien"] gives ["Dune", "Alien"], capped at 20.
        if (normalized.isEmpty() || normalized.length > 150) return
        mutate {
            copy(
                history = (listOf(normalized) + history)
                    .distinctBy { it.lowercase() }
                    .take(20),
            )
        }
    }

    override suspend fun clearHistory() = mutate { copy(history = emptyList()) }

    private suspend fun mutate(transform: LibraryData.() -> LibraryData) =
        withContext(dispatcher) {
            mutex.withLock {
                ensureLoaded()
                val updated = mutable.value.transform()
                // A cancelled caller stops before writing; a failed write leaves the published
                // state unchanged.
                currentCoroutineContext().ensureActive()
                storage.write(codec.encode(updated))
                mutable.value = updated
            }
        }
}
