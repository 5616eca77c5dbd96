/*
 * Pairs a playback provider with the grant that licenses it.
 */
package com.example.hitv.data.playback

data class LicensedProvider(
    val provider: PlaybackProvider,
    val grant: PlaybackGrant,
)
