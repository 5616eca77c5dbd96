/*
 * Maps an HTTP status to a ProviderIssue; 404 gives null and unlisted statuses give UNAVAILABLE.
 */
package com.example.hitv.data.playback

object PlaybackFailure {
    fun http(status: Int): ProviderIssue? = when (status) {
        401, 403 -> ProviderIssue.DENIED
        404 -> null
        408, 429 -> ProviderIssue.NETWORK
        410 -> ProviderIssue.EXPIRED
        else -> ProviderIssue.UNAVAILABLE
    }
}
