/*
 * Carries an AccountIssue category inside an exception with a fixed, generic message.
 */
package com.example.hitv.data.accounts

class AccountFailure(val issue: AccountIssue) : Exception("Account operation failed")
