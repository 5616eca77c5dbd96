/*
 * Picks another variant within one source after a failure, remembering tried URIs until reset. It
 * gives up for other issues, an expired or invalid source, or an expiry issue on a variant without
 * its own expiry.
 */
package com.example.hitv.data.playback

class VariantFailover {
    private val attempted = mutableSetOf<String>()

    fun reset() = attempted.clear()

    fun next(
        source: PlaybackSource,
        currentId: String?,
        issue: ProviderIssue,
        nowSeconds: Long,
    ): VideoVariant? {
        if (issue !in setOf(
                ProviderIssue.NETWORK,
                ProviderIssue.UNAVAILABLE,
                ProviderIssue.EXPIRED,
            )
        ) return null
        if (source.expiresAtSeconds <= nowSeconds ||
            !PlaybackRouter.validSource(source, source.originalDemo)
        ) return null
        if (issue == ProviderIssue.EXPIRED &&
            source.variants.firstOrNull { it.id == currentId }?.expiresAtSeconds == null
        ) return null
        // The failing variant's URI is marked first so it is never returned as its own
        // replacement.
        source.variants.firstOrNull { it.id == currentId }?.also { attempted += it.uri }
        return source.variants.firstOrNull {
            it.available(nowSeconds) && it.uri !in attempted
        }?.also { attempted += it.uri }
    }
}
