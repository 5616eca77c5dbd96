/*
 * Talks to an offers HTTP API for either a fixed demo sample or, when a WatchOfferScope is given,
 * a scoped watch offer, keeping the current session in a TextStorage. create posts a new session,
 * refresh fetches its progress, and play asks for a short-lived entitlement. Every call goes
 * through request, which rechecks the base URL, sends JSON and returns the "data" object of a
 * version-1 reply. decode cross-checks that object into OfferProgress, then persist stores the
 * session credentials with the reply minus its sessionToken. saved and the offline path of refresh
 * read that record back.
 */
package com.example.hitv.data.monetization

import com.example.hitv.data.discovery.TextStorage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LocalDemoOffers(
    private val baseUrl: String,
    private val storage: TextStorage,
    private val scope: WatchOfferScope? = null,
    private val onGrant: ((String, Long) -> Unit)? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
) : DemoOffers {
    /**
     * Leaves scope and onGrant null, so this form always uses the demo routes and the demo content
     * key.
     */
    constructor(baseUrl: String, storage: TextStorage, client: OkHttpClient) : this(baseUrl, storage, null, null, client)

    internal var allowProductionHttps = false
    internal var userAgent = "HITV-local-demo/1"
    /**
     * Without a scope this falls back to the demo key, but decode only compares contentKey when a
     * scope is set.
     */
    private val contentKey
        get() = scope?.key ?: "original:hitv-motion-study"
    private val prefix
        get() = if (scope == null) "/api/v1/offers/demo" else "/api/v1/offers/watch"

    // Accepts only loopback HTTP on an unprivileged port, or HTTPS when explicitly allowed.
    private fun base() {
        val local = URI(baseUrl).let { it.scheme == "http" && it.host in setOf("10.0.2.2", "127.0.0.1") && it.port in 1024..<65536 }
        val prod = URI(baseUrl).let {
            allowProductionHttps && it.scheme == "https" && !it.host.isNullOrBlank() && it.host != "localhost" &&
                (it.port == -1 || it.port == 443)
        }
        require(local || prod)
        require(URI(baseUrl).rawUserInfo == null && URI(baseUrl).rawQuery == null && URI(baseUrl).rawFragment == null)
    }

    override suspend fun saved(): OfferProgress? = withContext(kotlinx.coroutines.Dispatchers.IO) {
        val raw = storage.read() ?: return@withContext null
        val j = JsonParser.parseString(raw).asJsonObject
        val s = OfferSession(j["id"].asString, j["token"].asString, j["expiresAt"].asLong)
        // An expired stored session throws DemoOfferException(true), the same flag as an HTTP 410,
        // instead of returning null.
        if (s.expiresAt <= System.currentTimeMillis() / 1000) {
            throw DemoOfferException(true)
        }
        // refresh rechecks the id and token format and may return stored progress when offline.
        refresh(s)
    }

    override suspend fun create(language: String): OfferProgress = withContext(kotlinx.coroutines.Dispatchers.IO) {
        // "pt-BR" becomes "pt", while "de-DE" becomes "de", which is not listed, so it falls back
        // to "en".
        val lang = language.substringBefore('-').takeIf { it in setOf("en", "ar", "fr", "es", "pt", "hi", "ko", "zh") }
            ?: "en"
        // A scoped body gets the language added; without a scope a fixed demo literal is sent.
        val body = scope?.body()?.apply { addProperty("language", lang) }?.toString()
            ?: """{"language":"$lang","contentKey":"original:hitv-motion-study"}"""
        val j = request("POST", "$prefix/sessions", null, body)
        val s = OfferSession(j["sessionId"].asString, j["sessionToken"].asString, j["expiresAt"].asLong)
        validate(s)
        // persist runs only after decode succeeds, so a reply failing the checks is never stored.
        decode(j, s).also { persist(s, j) }
    }

    override suspend fun refresh(session: OfferSession): OfferProgress = withContext(kotlinx.coroutines.Dispatchers.IO) {
        validate(session)
        try {
            val j = request("GET", "$prefix/sessions/${session.id}", session)
            decode(j, session).also { persist(session, j) }
        } catch (exception: IOException) {
            // Offline: fall back to the stored progress of the same session, shown as locked.
            val saved = storage.read()?.let { JsonParser.parseString(it).asJsonObject }
            // The fallback needs a stored record for this same session id with a progress object;
            // otherwise the original IOException is rethrown.
            if (saved == null || saved.get("id")?.asString != session.id || !saved.has("progress")) throw exception
            decode(saved.getAsJsonObject("progress"), session).copy(unlocked = false, fresh = false)
        }
    }

    override suspend fun play(session: OfferSession) = withContext(kotlinx.coroutines.Dispatchers.IO) {
        validate(session)
        // Scoped path: one play call, then the grant is handed to onGrant; the demo path below
        // needs two calls.
        if (scope != null) {
            val j = request("POST", "$prefix/sessions/${session.id}/play", session, scope.body().toString())
            require(
                j["mode"].asString == "simulated" &&
                    j["contentKey"].asString == scope.key &&
                    j["serverId"].asString == scope.server
            )
            val token = j["entitlementToken"].asString
            val exp = j["entitlementExpiresAt"].asLong
            // Example: with now 1000 and the session expiring at 5000, exp 1301 is accepted and
            // 1302 rejected.
            require(
                Regex("[a-f0-9]{64}").matches(token) &&
                    exp > System.currentTimeMillis() / 1000 &&
                    exp <= session.expiresAt &&
                    exp <= System.currentTimeMillis() / 1000 + 301
            )
            // With no onGrant set the grant is checked but otherwise dropped.
            onGrant?.invoke(token, exp)
            return@withContext
        }
        // No body is passed, so the default "{}" is posted.
        val play = request("POST", "/api/v1/offers/demo/sessions/${session.id}/play", session)
        require(
            play["mode"].asString == "simulated" &&
                play["sample"].asString == "hitv-motion-study" &&
                play["authorizedOriginalSample"].asBoolean
        )
        require(play["contentKey"].asString == "original:hitv-motion-study")
        val token = play["entitlementToken"].asString
        val exp = play["entitlementExpiresAt"].asLong
        require(
            Regex("[a-f0-9]{64}").matches(token) &&
                exp > System.currentTimeMillis() / 1000 &&
                exp <= session.expiresAt &&
                exp <= System.currentTimeMillis() / 1000 + 301
        )
        // The entitlement token goes in the X-HITV-Offer-Entitlement header; the servers reply
        // must repeat its exact expiry.
        val servers = request(
            "POST",
            "/api/v1/offers/demo/sessions/${session.id}/servers",
            session,
            entitlement = token
        )
        require(
            servers["mode"].asString == "simulated" &&
                servers["contentKey"].asString == "original:hitv-motion-study" &&
                servers["expiresAt"].asLong == exp
        )
        val rows = servers.getAsJsonArray("servers")
        // Exactly one server row is accepted; success returns nothing, and any mismatch throws.
        require(rows.size() == 1)
        val row = rows[0].asJsonObject
        require(
            row["id"].asString == "original-sample" &&
                row["kind"].asString == "native" &&
                row["sample"].asString == "hitv-motion-study"
        )
    }

    private fun persist(s: OfferSession, data: JsonObject) {
        // The copy keeps the caller's object intact; the session token is still stored, under
        // "token".
        val publicData = data.deepCopy().also { it.remove("sessionToken") }
        storage.write(JsonObject().apply {
            addProperty("id", s.id); addProperty("token", s.token); addProperty("expiresAt", s.expiresAt)
            add("progress", publicData)
        }.toString())
    }

    private fun validate(s: OfferSession) {
        // Ids must be 32 and tokens 64 lowercase hex characters; expiry is compared in epoch
        // seconds.
        require(Regex("[a-f0-9]{32}").matches(s.id) && Regex("[a-f0-9]{64}").matches(s.token))
        if (s.expiresAt <= System.currentTimeMillis() / 1000) throw DemoOfferException(true)
    }

    internal fun request(
        method: String,
        path: String,
        session: OfferSession? = null,
        body: String = "{}",
        entitlement: String? = null
    ): JsonObject {
        // Runs on every call, so changing allowProductionHttps takes effect on the next request.
        base()
        client.newCall(
            Request.Builder().url(baseUrl.trimEnd('/') + path)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .apply { session?.let { header("Authorization", "Bearer ${it.token}") } }
                .apply { entitlement?.let { header("X-HITV-Offer-Entitlement", it) } }
                .apply { if (method == "POST") post(body.toRequestBody("application/json".toMediaType())) }.build()
        ).execute().use { response ->
            if (response.code != 200) throw DemoOfferException(response.code == 410)
            // Parameters such as "; charset=utf-8" are stripped; a missing header fails.
            require(response.header("Content-Type")?.substringBefore(';') == "application/json")
            // Reads the body with a 64 KiB cap.
            val raw = requireNotNull(response.body).byteStream().use { input ->
                val data = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Checked before writing, so the total never exceeds 65536 bytes; a body of
                    // exactly 65536 bytes passes.
                    require(data.size() + count <= 64 * 1024)
                    data.write(buffer, 0, count)
                }
                data.toByteArray()
            }
            // The envelope must carry apiVersion 1; only its "data" object is returned.
            return JsonParser.parseString(raw.toString(Charsets.UTF_8)).asJsonObject
                .also { require(it["apiVersion"].asInt == 1) }
                .getAsJsonObject("data")
        }
    }

    private fun decode(j: JsonObject, s: OfferSession): OfferProgress {
        require((scope == null || j["contentKey"].asString == contentKey) && j["mode"].asString == "simulated" && j["sessionId"].asString == s.id && j["required"].asInt == 2)
        val offers = j.getAsJsonArray("offers").map {
            val item = it.asJsonObject
            DemoOffer(item["id"].asString, item["title"].asString, item["summary"].asString, item["verified"].asBoolean)
        }
        // An empty offers list is allowed; otherwise exactly the two known ids must appear once
        // each.
        if (offers.isNotEmpty()) {
            require(offers.size == 2 && offers.map { it.id }.toSet() == setOf("light-lab", "caption-gallery"))
        }
        offers.forEach { require(it.title.length in 1..100 && it.summary.length in 1..500) }
        val verified = j["verified"].asInt
        val unlocked = j["unlocked"].asBoolean
        // Example: two offers with one verified require verified 1 and unlocked false; both
        // verified require 2 and unlocked true.
        require(verified == offers.count { it.verified } && unlocked == (verified == 2))
        return OfferProgress(s, offers, verified, unlocked)
    }
}
