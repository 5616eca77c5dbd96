/*
 * Asks for the permission only in debug builds at SDK 37 or above whose base URL host, lowercased,
 * is a listed local address; URLs that fail to parse give false.
 */
package com.example.hitv.data.discovery

import java.net.URI

object LocalBackendPolicy {
    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

    fun requiresPermission(
        debug: Boolean,
        sdk: Int,
        baseUrl: String,
    ): Boolean =
        debug &&
            sdk >= 37 &&
            runCatching {
                val host = URI(baseUrl).host?.lowercase()
                host in setOf("10.0.2.2", "localhost", "127.0.0.1", "[::1]")
            }.getOrDefault(false)
}
