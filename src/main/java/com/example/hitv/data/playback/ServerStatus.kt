/*
 * Only AVAILABLE servers are picked as failover targets.
 */
package com.example.hitv.data.playback

enum class ServerStatus {
    AVAILABLE, DISABLED, DENIED, UNAVAILABLE, EXPIRED, UNSUPPORTED, ERROR
}
