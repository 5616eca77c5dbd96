/*
 * Routes resolution and renewal to a per-server provider, using primary for the id primary and
 * lazily creating and caching others through create. Each Ready result is restamped with the
 * requested server id, so later isCurrent and renew calls reach the same provider.
 */
package com.example.hitv.data.playback

import java.util.concurrent.ConcurrentHashMap

class ServerPlaybackRegistry(
    private val primary: PlaybackProvider,
    private val create: (String) -> PlaybackProvider,
) : ServerPlaybackProvider {

    private val providers = ConcurrentHashMap<String, PlaybackProvider>()

    private fun provider(id: String): PlaybackProvider? {
        if (!WatchServer.validId(id)) return null
        if (id == "primary") return primary
        // The lock makes check-and-create atomic, so one id never gets two providers; once 15 are
        // cached, new ids are refused and resolveServer reports DENIED.
        synchronized(providers) {
            if (!providers.containsKey(id)) {
                if (providers.size >= 15) return null
                providers[id] = create(id)
            }
            return providers[id]
        }
    }

    override suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult =
        resolveServer(identity, "primary")

    override suspend fun resolveServer(
        identity: CatalogPlaybackId,
        server: String,
    ): PlaybackResult {
        val active = provider(server) ?: return PlaybackResult.Failed(ProviderIssue.DENIED)
        val result = active.resolve(identity)
        return if (result is PlaybackResult.Ready) {
            PlaybackResult.Ready(result.source.copy(serverId = server))
        } else {
            result
        }
    }

    override fun isCurrent(source: PlaybackSource): Boolean {
        val active = provider(source.serverId)
        // Without a renewable provider, including an invalid or refused id, only sources lacking a
        // catalog session count as current.
        return (active as? RenewablePlaybackProvider)?.isCurrent(source)
            ?: (source.catalogSessionId == null)
    }

    override suspend fun renew(
        identity: CatalogPlaybackId,
        current: PlaybackSource,
    ): PlaybackResult {
        val active = provider(current.serverId) as? RenewablePlaybackProvider
            ?: return PlaybackResult.Failed(ProviderIssue.DENIED)
        val result = active.renew(identity, current)
        return if (result is PlaybackResult.Ready) {
            PlaybackResult.Ready(result.source.copy(serverId = current.serverId))
        } else {
            result
        }
    }
}
