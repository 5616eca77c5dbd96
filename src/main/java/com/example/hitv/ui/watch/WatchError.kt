/*
 * Lists seven fixed error kinds as enum constants, in declaration order.
 */
package com.example.hitv.ui.watch

enum class WatchError {
    NETWORK, FORMAT, DECODER, PROVIDER, EXPIRED, DENIED, UNKNOWN
}
