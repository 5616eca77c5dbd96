/*
 * Either a ready list of watch servers or a failure without detail.
 */
package com.example.hitv.data.playback

sealed interface ServerListResult {
    data class Ready(val servers: List<WatchServer>) : ServerListResult
    data object Failed : ServerListResult
}
