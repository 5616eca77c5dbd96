/*
 * Picks a playback source for a catalog item by asking each licensed provider whose grant permits
 * it, in order, then an optional registry. Every Ready source is checked for the requested
 * identity, a future expiry and the stream policy before it is returned. Named-server lookups and
 * renewals go through the same checks, and expiry uses the injected clock, which counts whole
 * seconds by default.
 */
package com.example.hitv.data.playback

import java.net.URI

class PlaybackRouter(
    private val providers: List<LicensedProvider> = emptyList(),
    private val registry: PlaybackProvider? = null,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000L },
) {
    // A server other than "primary" needs a ServerPlaybackProvider registry, and a Ready source
    // must carry the requested server id; a null answer becomes Unavailable.
    suspend fun resolveServer(identity: CatalogPlaybackId, server: String): PlaybackResult = if (server == "primary") resolve(identity)
        else (registry as? ServerPlaybackProvider)?.resolveServer(identity, server)?.let { result ->
            if (result is PlaybackResult.Ready && (result.source.serverId != server || result.source.catalogIdentity != identity || result.source.originalDemo || result.source.expiresAtSeconds <= clock() || !validSource(result.source, false))) PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE) else result
        } ?: PlaybackResult.Unavailable

    suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult {
        // Licensed providers are tried in order; the first acceptable result wins, otherwise the registry decides.
        for (entry in providers) {
            // A provider whose grant does not permit the item right now is skipped without being
            // called.
            if (!entry.grant.permits(identity, clock())) continue
            val current = entry.provider.resolve(identity)
            // Expiry must lie strictly ahead, so expiresAtSeconds 1000 with a clock of 1000 is
            // refused; refused or non-Ready results fall through to the next provider.
            val accepted = current is PlaybackResult.Ready && current.source.catalogIdentity == identity && !current.source.originalDemo &&
                current.source.expiresAtSeconds > clock() && validSource(current.source, false)
            if (accepted) return current
        }
        registry ?: return PlaybackResult.Unavailable
        // The return inside also exits resolve itself, turning a bad Ready into INVALID_RESPONSE,
        // while non-Ready results pass through unchanged.
        return registry.resolve(identity)?.also { result ->
            if (result is PlaybackResult.Ready && (result.source.catalogIdentity != identity || result.source.originalDemo ||
                    result.source.expiresAtSeconds <= clock() || !validSource(result.source, false))
            ) return PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE)
        } ?: PlaybackResult.Unavailable
    }

    // Without a renewable registry, every source counts as current.
    fun isCurrent(source: PlaybackSource): Boolean = (registry as? RenewablePlaybackProvider)?.isCurrent(source) ?: true
    fun canRenew(source: PlaybackSource): Boolean = registry is RenewablePlaybackProvider && !source.originalDemo && source.catalogSessionId != null
    suspend fun renew(identity: CatalogPlaybackId, current: PlaybackSource): PlaybackResult {
        val renew = registry as? RenewablePlaybackProvider ?: return PlaybackResult.Failed(ProviderIssue.DENIED)
        // The registry is not asked when the source belongs to another item, is a demo or is no
        // longer current.
        if (current.catalogIdentity != identity || current.originalDemo || !renew.isCurrent(current)) return PlaybackResult.Failed(ProviderIssue.DENIED)
        val result = renew.renew(identity, current)
        return if (result is PlaybackResult.Ready && (result.source.catalogIdentity != identity || result.source.originalDemo ||
                result.source.expiresAtSeconds <= clock() || !validSource(result.source, false))
        ) PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE) else result
    }
    companion object {
        // Requires unique variant ids and every variant/subtitle URI to parse and pass the stream policy.
        fun validSource(source: PlaybackSource, demo: Boolean): Boolean = source.variants.isNotEmpty() && source.variants.map(VideoVariant::id).distinct().size == source.variants.size &&
            (source.variants.map(VideoVariant::uri) + source.subtitles.map { it.uri }).all { candidate -> runCatching {
                // A URI that fails to parse throws, and runCatching turns that into false, which
                // rejects the whole source.
                val uri = URI(candidate)
                if (demo) {
                    // Demo sources without an online session must use local watch assets with no
                    // parent-directory steps.
                    if (source.onlineSessionId == null) uri.scheme == "asset" && candidate.startsWith("asset:///watch/") && ".." !in candidate
                    else source.id == "hitv-motion-study" && source.catalogIdentity == null && source.allowedHosts == setOf("sample.hitv.test") &&
                        NativeStreamPolicy.valid(candidate, source.allowedHosts)
                } else NativeStreamPolicy.valid(candidate, source.allowedHosts)
            }.getOrDefault(false) }
    }
}
