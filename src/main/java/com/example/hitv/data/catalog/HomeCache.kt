/*
 * Per-locale store of raw home responses; write may throw IOException.
 */
package com.example.hitv.data.catalog

import java.io.IOException

interface HomeCache {
    fun read(locale: String): String?

    @Throws(IOException::class)
    fun write(locale: String, raw: String)
}
