/*
 * Holds an account's id, email and role as plain strings.
 */
package com.example.hitv.data.accounts

data class AccountProfile(val id: String, val email: String, val role: String)
