/*
 * Holds the playback library in a StateFlow and persists each change to TextStorage through the
 * codec. Each change runs as a job on the scope. The job awaits load, then under one mutex builds
 * the new library from current state, writes it, and only then publishes it. Launched jobs stay in
 * pending until they complete, and flush waits on them.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.discovery.TextStorage
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaybackHistoryRepository(
    private val storage: TextStorage,
    private val codec: PlaybackHistoryCodec = PlaybackHistoryCodec(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher),
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(PlaybackLibrary())
    val state: StateFlow<PlaybackLibrary> = mutable.asStateFlow()
    private val sequence = AtomicLong()
    private val versions = mutableMapOf<String, Long>()
    private val pending = mutableSetOf<Job>()
    private var initialized = false
    private var readFailed = false

    /**
     * Reads storage only on the first call, and a null read gives an empty loaded library. A read
     * exception sets readFailed, after which submit skips every change.
     */
    suspend fun load() = withContext(dispatcher) { mutex.withLock {
        if (!initialized) {
            mutable.value = try { storage.read()?.let(codec::decode) ?: PlaybackLibrary(loaded = true) } catch (_: Exception) { readFailed = true; PlaybackLibrary(loaded = true, issue = true) }
            initialized = true
        }
    } }

    fun record(entry: WatchHistoryEntry): Job {
        // Later calls for the same entry win, even if an earlier job runs after them.
        val token = sequence.incrementAndGet()
        return submit { if (token > versions[entry.id] ?: 0L) {
            // The new entry goes first and its older copy is dropped by id. The list is then
            // ordered newest updatedAt first and cut to MaxItems (500).
            val library = mutable.value.copy(entries = (listOf(entry) + mutable.value.entries.filterNot { it.id == entry.id }).sortedByDescending(WatchHistoryEntry::updatedAt).take(MaxItems))
            // The write comes before versions and state are updated, so a failed write leaves both
            // unchanged and submit only sets issue.
            storage.write(codec.encode(library))
            versions[entry.id] = token
            mutable.value = library
        } }
    }

    fun markWatched(entry: WatchHistoryEntry) = record(entry.copy(positionMs = entry.durationMs, watched = true, updatedAt = System.currentTimeMillis()))

    fun subtitles(value: String): Job {
        require(value in setOf("auto", "off") || PlaybackHistoryCodec.language(value)) { "Failed requirement." }
        return updatePreferences { it.copy(subtitles = value) }
    }

    fun audioLanguage(value: String?): Job {
        require(value == null || PlaybackHistoryCodec.language(value)) { "Failed requirement." }
        return updatePreferences { it.copy(audioLanguage = value) }
    }

    private fun updatePreferences(transform: (PlaybackPreferences) -> PlaybackPreferences) = submit {
        val library = mutable.value.copy(preferences = transform(mutable.value.preferences))
        storage.write(codec.encode(library))
        mutable.value = library
    }

    private fun submit(action: () -> Unit): Job {
        val job = scope.launch {
            load()
            withContext(dispatcher) { mutex.withLock { if (!readFailed) try { action() } catch (_: Exception) { mutable.update { it.copy(issue = true) } } } }
        }
        synchronized(pending) { pending += job }
        job.invokeOnCompletion { synchronized(pending) { pending -= job } }
        return job
    }

    /**
     * Loops because jobs submitted during joinAll are missing from the snapshot, and it returns
     * only when a fresh snapshot is empty.
     */
    suspend fun flush() { while (true) {
        val jobs = synchronized(pending) { pending.toList() }
        if (jobs.isEmpty()) return
        jobs.joinAll()
    } }

    private companion object { const val MaxItems = 500 }
}
