/*
 * Decides whether a URL may be handed to the native player: host vets a hostname, and valid parses
 * the URL and combines character, scheme, host and path checks with host.
 */
package com.example.hitv.data.playback

import java.net.URI
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Syntax and source constraints for native playback URLs. */
object NativeStreamPolicy {
    fun host(value: String): Boolean {
        return value.length <= 253 &&
            value == value.lowercase() &&
            value.contains('.') &&
            !value.matches(Regex("[0-9.]+")) &&
            !value.endsWith(".local") &&
            !value.endsWith(".internal") &&
            !value.endsWith(".localhost") &&
            !value.endsWith(".invalid") &&
            value.matches(Regex("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+"))
    }

    /**
     * An empty hosts set skips the allowlist; queries are allowed, but encoded CR or LF and any
     * /embed path segment are not.
     */
    fun valid(value: String, hosts: Set<String> = emptySet()): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        return value.length <= 4096 &&
            value.none { it <= ' ' || it == '\\' || it == '\u007F' } &&
            !Regex("%0[ad]", RegexOption.IGNORE_CASE).containsMatchIn(value) &&
            uri.scheme == "https" &&
            uri.host != null &&
            host(uri.host) &&
            (hosts.isEmpty() || uri.host in hosts) &&
            uri.userInfo == null &&
            uri.fragment == null &&
            !Regex("/embed(/|$)", RegexOption.IGNORE_CASE).containsMatchIn(uri.path.orEmpty())
    }
}
