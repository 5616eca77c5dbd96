/*
 * Checks URLs from an embedded page against one descriptor. origin reduces a URL to https scheme,
 * host and port, or null if rejected; resource tests that origin against the allowed set, and
 * navigation also requires the exact descriptor URL without a fragment.
 */
package com.example.hitv.data.embed

import com.example.hitv.data.playback.NativeStreamPolicy

import java.net.URI

class EmbedNavigationPolicy(val descriptor: EmbedDescriptor) {
    fun navigation(url: String): Boolean {
        return runCatching {
            val uri = URI(url)
            // A parse error gives false, and the descriptor URL with "#x" appended fails both the
            // fragment and the equality test.
            uri.rawFragment == null && url == descriptor.url && resource(url)
        }.getOrDefault(false)
    }

    fun resource(url: String): Boolean {
        return origin(url)?.let(descriptor.resourceOrigins::contains) == true
    }

    companion object {
        const val DEMO_ORIGIN = "https://appassets.androidplatform.net"
        const val DEMO_URL = "$DEMO_ORIGIN/embed-demo/index.html"
        const val OWNED_URL = "$DEMO_ORIGIN/owned-player/index.html"

        fun demo() = EmbedDescriptor(DEMO_URL, setOf(DEMO_ORIGIN), Long.MAX_VALUE, originalDemo = true)

        // Normalized https origin of an allowed host, or null if the value is rejected.
        fun origin(value: String): String? {
            return runCatching {
                // Rejects spaces, control characters, backslashes, DEL and overlong values before
                // parsing.
                require(value.length <= 4096 && value.none { it.code <= 32 || it == '\\' || it == '\u007f' })
                require(!Regex("%0[ad]", RegexOption.IGNORE_CASE).containsMatchIn(value))
                val uri = URI(value)
                require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.rawFragment == null)
                require(NativeStreamPolicy.host(uri.host))
                require(uri.port == -1 || uri.port in 1..65535)
                "https://${uri.host}${if (uri.port == -1) "" else ":${uri.port}"}"
            }.getOrNull()
        }
    }
}
