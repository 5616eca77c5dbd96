/*
 * Wraps another transport so each playback request goes under this server's path and each reply
 * must name the same server, after the id was validated at construction.
 */
package com.example.hitv.data.playback

import com.google.gson.JsonParser

class ScopedPlaybackTransport(
    private val delegate: PlaybackJsonTransport,
    private val serverId: String,
) : PlaybackJsonTransport {
    init {
        require(WatchServer.validId(serverId))
    }

    // Rewrites the request into this server's playback namespace and checks the reply names the same server.
    override suspend fun post(path: String, body: String, headers: Map<String, String>): String {
        require(
            path.startsWith("/api/v2/playback/") &&
                !path.contains("..")
        )
        // Only the leading prefix changes, e.g. /api/v2/playback/resolve becomes
        // /api/v2/playback/servers/<id>/resolve.
        val safe = path.replaceFirst(
            "/api/v2/playback/",
            "/api/v2/playback/servers/$serverId/"
        )
        val text = delegate.post(safe, body, headers)
        val data = JsonParser.parseString(text).asJsonObject.getAsJsonObject("data")!!
        require(ServerJson.string(data, "serverId") == serverId)
        return text
    }
}
