/*
 * Holds an immutable account status, and its defaults mean not loaded, idle, no profile and no
 * issue.
 */
package com.example.hitv.data.accounts

data class AccountState(val loaded: Boolean = false, val busy: Boolean = false, val profile: AccountProfile? = null, val verificationEmail: String? = null, val verified: Boolean = false, val issue: AccountIssue? = null)
