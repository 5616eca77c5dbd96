/*
 * Deduplicates concurrent requests by key: callers with the same key await one shared Deferred run
 * on an IO scope, and a completion hook drops finished entries so later calls start fresh.
 */
package com.example.hitv.data.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlaybackRequestGate<T> {
    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val flights = LinkedHashMap<Any, Deferred<T>>()

    // Joins a running request for the same key; with 4 requests in flight, returns limited() instead.
    suspend fun run(
        key: Any,
        limited: () -> T,
        request: suspend () -> T,
    ): T {
        val flight = mutex.withLock {
            // A completed entry can still be in the map because removal runs asynchronously, so it
            // is skipped and a new request starts.
            flights[key]?.takeUnless { it.isCompleted }
                ?: run {
                    if (flights.size >= 4) {
                        return limited()
                    }
                    val task = scope.async(start = CoroutineStart.LAZY) { request() }
                    flights[key] = task
                    task.invokeOnCompletion {
                        scope.launch {
                            mutex.withLock {
                                // The identity check stops this hook from removing a newer task
                                // stored under the same key.
                                if (flights[key] === task) flights.remove(key)
                            }
                        }
                    }
                    task.start()
                    task
                }
        }
        return flight.await()
    }
}
