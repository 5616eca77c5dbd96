/*
 * Wraps a response body that already starts at a served byte offset, so a consumer that then skips
 * to that offset does not skip real data. The companion's offset derives that start from a 206
 * response by checking the requested Range against Content-Range and Content-Length, and its
 * result is passed to the constructor. Skips within the prefix are counted in acknowledgedBytes
 * without touching the stream. The first non-empty read clears the prefix.
 */
package com.example.hitv.data.embed

import java.io.FilterInputStream
import java.io.InputStream

class WebViewRangedInputStream(
    input: InputStream,
    alreadyAppliedOffset: Long,
) : FilterInputStream(input) {
    private var prefix = alreadyAppliedOffset
    var acknowledgedBytes = 0L
        private set
    private var reading = false

    init {
        require(prefix >= 0)
    }

    override fun read(): Int {
        reading = true
        prefix = 0L
        return super.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // A zero-length read consumes nothing, so it leaves the prefix in place.
        if (len != 0) {
            reading = true
            prefix = 0L
        }
        return super.read(b, off, len)
    }

    // Skips over the already applied prefix are acknowledged without touching the stream until reading starts
    override fun skip(n: Long): Long {
        if (n <= 0) return 0L
        // With prefix 1000, skip(1500) acknowledges 1000 and forwards 500 to the stream. A second
        // skip(1500) then forwards all 1500.
        val declared = if (reading) 0L else minOf(prefix, n)
        prefix -= declared
        acknowledgedBytes += declared
        return declared + if (n > declared) super.skip(n - declared) else 0L
    }

    companion object {
        fun offset(
            requestedRange: String?,
            status: Int,
            contentRange: String?,
            contentLength: Long,
        ): Long {
            // Responses other than 206 are served from byte 0, so no prefix applies.
            if (status != 206) return 0L
            require(requestedRange != null && requestedRange.length <= 96)
            val requested = requireNotNull(
                Regex("bytes=([0-9]*)-([0-9]*)").matchEntire(requestedRange),
            ) { "Unsupported media range" }
            val served = requireNotNull(
                Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                    .matchEntire(contentRange.orEmpty()),
            ) { "Missing media bounds" }
            fun number(value: String) = requireNotNull(value.toLongOrNull()) {
                "Invalid media bounds"
            }
            val start = number(served.groupValues[1])
            val end = number(served.groupValues[2])
            val total = number(served.groupValues[3])
            require(start <= end && end < total && total > 0)
            // A negative contentLength means the length is unknown, and this check is skipped.
            if (contentLength >= 0) require(contentLength == end - start + 1)
            val from = requested.groupValues[1]
            val to = requested.groupValues[2]
            when {
                // For example, bytes=500- served as bytes 500-999/2000 yields 500.
                from.isNotEmpty() -> {
                    require(number(from) == start)
                    if (to.isNotEmpty()) {
                        require(number(to) >= end && number(to) >= start)
                    }
                }
                // A suffix request bytes=-300 with total 2000 must be served as 1700-1999 and
                // yields 1700. A suffix larger than the total clamps the start to 0.
                to.isNotEmpty() -> {
                    val suffix = number(to)
                    require(suffix > 0 && end == total - 1)
                    require(start == maxOf(0L, total - suffix))
                }
                else -> require(false)
            }
            return start
        }
    }
}
