/*
 * Gives playback progress as position over duration clamped to 0..1, or 0 when duration isn't
 * positive.
 */
package com.example.hitv.ui.watch

import com.example.hitv.data.playback.WatchHistoryEntry
import kotlin.ranges.coerceIn

internal class ProgressFraction(private val entry: WatchHistoryEntry) : () -> Float {
    override fun invoke() =
        if (entry.durationMs > 0L) (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f)
        else 0f
}
