/*
 * Sends account API calls over HTTPS and returns the reply body as a UTF-8 string. Each call
 * checks the configured base, the path, the method, the body and the token, then runs a blocking
 * OkHttp call on the IO dispatcher. Only a 200 application/json reply of at most 32 KiB is
 * returned.
 */
package com.example.hitv.data.accounts

import com.example.hitv.data.catalog.BackendHttpException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AccountHttpTransport(
    private val base: String,
    client: OkHttpClient = OkHttpClient(),
) : AccountTransport {
    /**
     * Copies the given client's settings but never follows redirects or retries, so each call
     * reaches only the checked base, and only once.
     */
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    override suspend fun request(method: String, path: String, body: String, bearer: String?): String = withContext(Dispatchers.IO) {
        if (base.isBlank()) throw AccountFailure(AccountIssue.CONFIGURATION)
        val uri = runCatching { URI(base) }.getOrNull() ?: throw AccountFailure(AccountIssue.CONFIGURATION)
        // The path is appended as text, so the base is refused if it uses any scheme but https or
        // carries user info, a query or a fragment.
        if (uri.scheme != "https" || uri.host == null || uri.userInfo != null || uri.query != null || uri.fragment != null) throw AccountFailure(AccountIssue.CONFIGURATION)
        // The path must match as a whole, so /api/v2/auth/me passes but /api/v2/auth/me/x does
        // not, and a failed require throws IllegalArgumentException rather than AccountFailure.
        require(Regex("/api/v2/auth/(register|verify|login|refresh|me|logout)").matches(path) && method in setOf("GET", "POST"))
        require(body.toByteArray(Charsets.UTF_8).size <= 8 * 1024)
        val builder = Request.Builder()
            .url(base.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
        if (bearer != null) {
            // Only a token of exactly 64 lowercase hex characters is accepted.
            require(Regex("[a-f0-9]{64}").matches(bearer))
            builder.header("Authorization", "Bearer $bearer")
        }
        if (method == "POST") builder.post(body.toRequestBody("application/json".toMediaType())) else builder.get()
        http.newCall(builder.build()).execute().use { response ->
            if (response.code != 200) throw BackendHttpException(response.code)
            // Parameters are stripped first, so "application/json; charset=utf-8" passes.
            val type = response.header("Content-Type")?.substringBefore(';')?.trim()
            if (type != "application/json") throw IOException("Account response invalid")
            val source = response.body?.byteStream() ?: throw IOException("Account response missing")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                // The size is checked before each write, so the buffer never grows past 32768
                // bytes.
                if (output.size() + read > 32 * 1024) throw IOException("Account response too large")
                output.write(buffer, 0, read)
            }
            output.toString("UTF-8")
        }
    }
}
