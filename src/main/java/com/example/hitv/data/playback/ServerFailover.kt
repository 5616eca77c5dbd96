/*
 * Tracks servers already tried during failover so next never offers one twice until reset. next
 * proceeds only for network or unavailable issues on a server allowing automatic failover,
 * returning the first untried native available server in list order.
 */
package com.example.hitv.data.playback

class ServerFailover {
    private val attempted = linkedSetOf<String>()

    fun reset(selected: String = "primary") {
        attempted.clear()
        attempted += selected
    }

    fun next(
        current: String,
        servers: List<WatchServer>,
        issue: ProviderIssue,
    ): WatchServer? {
        attempted += current
        if (issue !in setOf(ProviderIssue.NETWORK, ProviderIssue.UNAVAILABLE)) return null
        val active = servers.firstOrNull { it.id == current } ?: return null
        if (!active.automaticFailover) return null
        return servers.firstOrNull {
            it.mode == ServerMode.NATIVE &&
                it.status == ServerStatus.AVAILABLE &&
                it.automaticFailover &&
                it.id !in attempted
        }?.also { attempted += it.id }
    }
}
