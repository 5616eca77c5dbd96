/*
 * Tracks when a playback grant should next be renewed: schedule picks the time from expiry, start
 * claims one attempt, failed backs off, and networkRecovered retries at once.
 */
package com.example.hitv.data.playback

class GrantRenewalSchedule {
    var nextAt = Long.MAX_VALUE
        private set
    var attempts = 0
        private set
    var inFlight = false
        private set
    var terminal = false
        private set
    /**
     * The value is halved so that now minus it cannot overflow, which lets the first mediaRepair
     * call pass.
     */
    private var lastMediaRepair = Long.MIN_VALUE / 2

    fun reset() {
        nextAt = Long.MAX_VALUE
        attempts = 0
        inFlight = false
        terminal = false
        lastMediaRepair = Long.MIN_VALUE / 2
    }

    fun schedule(source: PlaybackSource, variant: VideoVariant?, now: Long, afterSuccess: Boolean = false) {
        attempts = 0
        inFlight = false
        terminal = false
        val halfServerTtl = now + 120L
        val expiries = listOf(
            source.expiresAtSeconds - 45L,
            variant?.expiresAtSeconds?.let { it - 45L } ?: Long.MAX_VALUE,
        ).minOrNull() ?: Long.MAX_VALUE
        // With now 1000 and source expiry 1100, expiries is 1055 and the half TTL is 1120, so
        // nextAt is 1055; it is never earlier than 1 second ahead, or 30 after a success.
        nextAt = maxOf(now + if (afterSuccess) 30L else 1L, minOf(halfServerTtl, expiries))
    }

    fun start(now: Long, force: Boolean = false): Boolean {
        if (inFlight || terminal || attempts >= 5 || (!force && now < nextAt)) return false
        inFlight = true
        return true
    }

    fun mediaRepair(now: Long): Boolean {
        if (now - lastMediaRepair < 30L) return false
        lastMediaRepair = now
        return true
    }

    fun failed(issue: ProviderIssue, now: Long) {
        inFlight = false
        attempts++
        terminal = issue != ProviderIssue.NETWORK
        // Retry delays are 1, 2, 4 and 8 after attempts 1 to 4; the fifth failure stops retries.
        nextAt = if (terminal || attempts >= 5) Long.MAX_VALUE else now + minOf(16L, 1L shl (attempts - 1))
    }

    fun networkRecovered(now: Long) {
        if (!terminal && !inFlight) {
            attempts = 0
            nextAt = now
        }
    }

}
