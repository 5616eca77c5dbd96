/*
 * ServerFailover only ever falls back to servers marked NATIVE.
 */
package com.example.hitv.data.playback

enum class ServerMode { NATIVE, EMBED }
