/*
 * Accepts a URL only when the whole string matches either a YouTube watch link with an
 * 11-character id or a numeric vimeo.com path, so extra query parameters or other hosts are
 * rejected.
 */
package com.example.hitv.data.discovery

object TrailerLinks {
    fun allowed(url: String): Boolean =
        url.matches(Regex("https://www\\.youtube\\.com/watch\\?v=[A-Za-z0-9_-]{11}")) ||
            url.matches(Regex("https://vimeo\\.com/[0-9]+"))
}
