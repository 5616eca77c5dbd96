/*
 * Lists the outcomes an ad flow reports, from consent to disablement.
 */
package com.example.hitv.data.monetization

enum class AdEvent {
    CONSENT_ALLOWED,
    LOADED,
    EARNED,
    DISMISSED,
    FAILED,
    CONSENT_BLOCKED,
    DISABLED,
}
