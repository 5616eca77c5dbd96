/*
 * Performs one GET against the configured backend and returns the response body as text. The base
 * URL and path are validated first, the query map is percent-encoded onto the URL, and the
 * connection is opened without following redirects. Only a 200 response with a JSON content type
 * and a body of at most 3 MiB is returned; any other outcome throws, and the connection is
 * disconnected either way.
 */
package com.example.hitv.data.catalog

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

class HttpBackendClient(private val baseUrl: String) : BackendClient {
    override suspend fun get(path: String, query: Map<String, String>): String {
        if (baseUrl.isBlank()) throw BackendNotConfigured()
        val url = URI(baseUrl)
        // Rejects base URLs that carry credentials, a query or a fragment, because the path and
        // query are appended to the base URL as plain text.
        require(url.scheme in listOf("https", "http") && url.host != null && url.userInfo == null && url.query == null && url.fragment == null)
        require(path.matches(Regex("/api/v1/[A-Za-z0-9/_-]+")))
        val queryText = query.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        val endpoint = URI("${baseUrl.trimEnd('/')}$path?$queryText").toURL()
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            val status = connection.responseCode
            if (status != 200) throw BackendHttpException(status)
            // Parameters after the semicolon are dropped, so "application/json; charset=utf-8" is
            // accepted.
            if (connection.contentType?.substringBefore(';')?.trim() != "application/json") {
                throw CatalogContractException()
            }
            val stream = connection.inputStream
            val maxBytes = 3L * 1024L * 1024L
            // Reads the body in chunks and rejects responses above the size cap.
            val bytes = stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > maxBytes) throw CatalogContractException()
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            return String(bytes)
        } finally {
            connection.disconnect()
        }
    }
}
