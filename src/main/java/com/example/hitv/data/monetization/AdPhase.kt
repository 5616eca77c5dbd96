/*
 * Lists the states an ad flow passes through, including its end states.
 */
package com.example.hitv.data.monetization

enum class AdPhase {
    IDLE,
    CONSENT,
    LOADING,
    READY,
    SHOWING,
    REWARDED,
    CANCELLED,
    FAILED,
    CONSENT_BLOCKED,
    DISABLED,
}
