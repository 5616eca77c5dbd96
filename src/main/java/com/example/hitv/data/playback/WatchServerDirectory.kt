/*
 * Fetches a catalog item's playback servers by posting its identity, sending a bearer token when a
 * profile is signed in. The JSON reply is then strictly validated. Calls pass through a gate keyed
 * by session epoch and identity. Parse errors, rule violations and replies that come back after
 * the session changed all become ServerListResult.Failed, while cancellation is rethrown.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.embed.VidSrcEmbedUrls
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.CancellationException

class WatchServerDirectory(private val transport: PlaybackJsonTransport, private val accounts: AccountRepository? = null, private val vidSrcEnabled: Boolean = false) {
    private val gate = PlaybackRequestGate<ServerListResult>()
    /**
     * The gate key pairs the session epoch (0 without accounts) with the identity, so the same
     * item under a new session gets a different key.
     */
    suspend fun list(identity: CatalogPlaybackId): ServerListResult =
        gate.run((accounts?.sessionEpoch ?: 0L) to identity,{ServerListResult.Failed}) { request(identity) }
    private suspend fun request(identity: CatalogPlaybackId): ServerListResult = try { val epoch=accounts?.sessionEpoch; val body=JsonObject().apply{add("identity", VidSrcEmbedUrls.identityJson(identity))}.toString()
        val response = if (accounts?.state?.value?.profile != null) accounts.authorized(120L){transport.post("/api/v2/playback/servers",body,mapOf("Authorization" to "Bearer $it"))} else transport.post("/api/v2/playback/servers", body)
        // A response that arrives after the session changed is discarded.
        if (epoch != accounts?.sessionEpoch) ServerListResult.Failed else decode(response, identity) } catch (e: CancellationException) { throw e } catch (e: Exception) { ServerListResult.Failed }
    fun decode(raw: String, identity: CatalogPlaybackId): ServerListResult = runCatching {
        // Replies larger than 32,768 UTF-8 bytes fail before any parsing.
        require(raw.toByteArray().size <= 32_768)
        val root=JsonParser.parseString(raw).asJsonObject
        require(ServerJson.integer(root,"apiVersion")==1L)
        val data=root.getAsJsonObject("data"); require(ServerJson.identity(data.getAsJsonObject("identity"), identity))
        val servers=data.getAsJsonArray("servers")
        require(servers.size()<=16)
        // Each entry must report healthCheck "configuration" and list no format twice, and it may
        // enable failover only in NATIVE mode. Any violation or unknown enum name fails the whole
        // list.
        val result = servers.map { it.asJsonObject }.map { item ->
            val id=ServerJson.string(item,"id"); val status=ServerStatus.valueOf(ServerJson.string(item,"status").uppercase(Locale.ROOT))
            // vidsrc-mov is forced to DISABLED unless vidSrcEnabled is set, whatever status the
            // server sent.
            WatchServer(id,ServerJson.string(item,"label"),ServerMode.valueOf(ServerJson.string(item,"mode").uppercase(Locale.ROOT)),if(id == "vidsrc-mov" && !vidSrcEnabled) ServerStatus.DISABLED else status,
                item.getAsJsonArray("formats").map{StreamKind.valueOf(it.asString.uppercase(Locale.ROOT))}.also{require(it.distinct().size==it.size)},
                require(ServerJson.string(item,"healthCheck")=="configuration").let{ServerJson.boolean(item,"automaticFailover").also{failover -> val mode=ServerMode.valueOf(ServerJson.string(item,"mode").uppercase(Locale.ROOT)); require(!failover||mode==ServerMode.NATIVE)}},
                ServerJson.boolean(item,"progressSupported"))
        }
        // Duplicate ids fail the whole list, for example two entries with id "main".
        require(result.map{it.id}.distinct().size == result.size)
        ServerListResult.Ready(result)
    }.getOrDefault(ServerListResult.Failed)
}
