/*
 * Routes playback calls to the account or guest provider: new resolutions follow the current
 * sign-in state, while isCurrent and renew follow the source's publicCatalog flag, so signing in
 * or out does not change who renews an existing source.
 */
package com.example.hitv.data.playback

class GuestOrAccountPlaybackProvider(
    private val signedIn: () -> Boolean,
    private val account: RenewablePlaybackProvider,
    private val guest: RenewablePlaybackProvider,
) : RenewablePlaybackProvider {

    override suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult =
        (if (signedIn()) account else guest).resolve(identity)

    override fun isCurrent(source: PlaybackSource): Boolean =
        (if (source.publicCatalog) guest else account).isCurrent(source)

    override suspend fun renew(identity: CatalogPlaybackId, current: PlaybackSource): PlaybackResult =
        (if (current.publicCatalog) guest else account).renew(identity, current)

}
