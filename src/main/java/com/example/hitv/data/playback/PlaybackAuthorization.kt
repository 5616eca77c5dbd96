package com.example.hitv.data.playback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Gates media reads to the authorized source and its currently active rendition. */
class PlaybackAuthorization(
    source: PlaybackSource,
    private val accountValid: (PlaybackSource) -> Boolean = { true },
) {
    private val enabled = AtomicBoolean(true)
    private data class Snapshot(val source: PlaybackSource, val active: String?)
    // Starts on the first variant. A source with no variants leaves active null, and permits then
    // always fails.
    private val current = AtomicReference(Snapshot(source, source.variants.firstOrNull()?.id))

    fun revoke() = enabled.set(false)

    /** Installs a new source snapshot and re-enables authorization. */
    fun update(source: PlaybackSource, active: String?) {
        current.set(Snapshot(source, active))
        // The snapshot is set before re-enabling, so a reader never sees enabled with the old
        // source.
        enabled.set(true)
    }

    // now is in seconds, matching expiresAtSeconds. Every check must hold, including the URI
    // passing NativeStreamPolicy for the source's allowed hosts.
    fun permits(uri: String, now: Long): Boolean {
        // Enabled is read first: once it is seen set again, the snapshot read after it is the
        // updated one.
        val allowed = enabled.get()
        val snapshot = current.get()
        return allowed &&
            accountValid(snapshot.source) &&
            snapshot.source.expiresAtSeconds > now &&
            snapshot.source.variants.firstOrNull { it.id == snapshot.active }?.available(now) == true &&
            NativeStreamPolicy.valid(uri, snapshot.source.allowedHosts)
    }
}
