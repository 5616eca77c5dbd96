/*
 * Posts a string body with optional headers to a path and returns text.
 */
package com.example.hitv.data.playback

interface PlaybackJsonTransport { suspend fun post(path: String, body: String, headers: Map<String, String> = emptyMap()): String }
