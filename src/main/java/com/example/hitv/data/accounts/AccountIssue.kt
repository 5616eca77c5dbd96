/*
 * Lists the failure categories carried by AccountFailure and AccountState.
 */
package com.example.hitv.data.accounts

enum class AccountIssue { CONFIGURATION, NETWORK, CREDENTIALS, INVALID_INPUT, VERIFICATION, EXPIRED, LIMITED, STORAGE, SERVICE, SIGNED_OUT_OFFLINE }
