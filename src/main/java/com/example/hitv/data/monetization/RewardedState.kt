/*
 * An ad phase plus an earned flag, defaulting to IDLE and not earned.
 */
package com.example.hitv.data.monetization

internal data class RewardedState(val phase: AdPhase = AdPhase.IDLE, val earned: Boolean = false)
