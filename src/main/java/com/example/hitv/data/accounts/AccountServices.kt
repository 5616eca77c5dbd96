/*
 * Wires the account repository to a lazily created HTTPS transport and to storage kept in the
 * given directory.
 */
package com.example.hitv.data.accounts

import android.content.Context
import java.io.File

class AccountServices(context: Context, base: String, directory: File, qa: Boolean = false) {
    // Defers creating the HTTP client until the first request
    private val transport = object : AccountTransport {
        // Kotlin's lazy is synchronized by default, so first requests made at the same time still
        // build only one AccountHttpTransport.
        private val actual by lazy { AccountHttpTransport(base) }
        override suspend fun request(method: String, path: String, body: String, bearer: String?): String = actual.request(method, path, body, bearer)
    }
    val repository = AccountRepository(transport, AndroidAccountStorage(directory), base)
}
