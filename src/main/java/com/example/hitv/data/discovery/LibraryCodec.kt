/*
 * Converts LibraryData to and from a JSON document with version 1, writing titles through
 * CatalogJson.encodeTitle and reading them back through CatalogJson.title. Decoding enforces the
 * version and caps the data, and failures surface as the underlying Gson or require exceptions.
 */
package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.CatalogJson
import com.example.hitv.model.catalog.CatalogTitle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class LibraryCodec internal constructor(private val json: CatalogJson = CatalogJson()) {
    fun encode(data: LibraryData): String = JsonObject().apply {
        addProperty("version", 1)
        add("titles", JsonArray().also { array -> data.titles.forEach { array.add(json.encodeTitle(it)) } })
        add("history", JsonArray().also { array -> data.history.forEach(array::add) })
    }.toString()

    fun decode(raw: String): LibraryData {
        val root = JsonParser.parseString(raw).asJsonObject
        require(root["version"].asInt == 1)
        val titles = root.getAsJsonArray("titles").map { element ->
            val titleJson = element.asJsonObject
            // Each title is decoded with the locale stored in its own nested title.requestedLocale
            // field.
            json.title(titleJson, titleJson.getAsJsonObject("title")["requestedLocale"].asString)
        }.distinctBy(CatalogTitle::key)
        // More than 500 distinct titles rejects the whole document, while history below is trimmed
        // silently.
        require(titles.size <= 500)
        // Entries are trimmed, blank ones and those over 150 characters are dropped,
        // case-insensitive duplicates keep the first, and at most 20 remain; "  Dune " and "dune"
        // give just "Dune".
        val history = root.getAsJsonArray("history")
            .map { it.asString.trim() }
            .filter { it.isNotBlank() && it.length <= 150 }
            .distinctBy(String::lowercase)
            .take(20)
        return LibraryData(titles.toList(), history.toList())
    }
}
