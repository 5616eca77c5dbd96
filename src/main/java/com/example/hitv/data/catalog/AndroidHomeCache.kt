/*
 * Stores raw home JSON for each locale in AtomicFile-backed files. File names are prefixed with a
 * SHA-256 hex digest of the base URL, so different backends get separate files.
 */
package com.example.hitv.data.catalog

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest

class AndroidHomeCache(
    private val directory: File,
    baseUrl: String,
) : HomeCache {
    /**
     * This is 64 lowercase hex characters, two for each digest byte.
     */
    private val namespace = MessageDigest.getInstance("SHA-256")
        .digest(baseUrl.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

    override fun read(locale: String): String? =
        try {
            val file = file(locale)
            // Files over 3 MiB and missing files read as null; other IO errors propagate.
            if (file.baseFile.length() > 3L * 1024 * 1024) {
                null
            } else {
                file.readFully().toString(Charsets.UTF_8)
            }
        } catch (error: FileNotFoundException) {
            null
        }

    @Throws(IOException::class)
    override fun write(
        locale: String,
        raw: String,
    ) {
        val file = file(locale)
        val output = file.startWrite()
        try {
            output.write(raw.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial output and leaves the previous file in place, and the
            // error is rethrown.
            file.failWrite(output)
            throw error
        }
    }

    private fun file(locale: String): AtomicFile {
        // Only locales shaped like en-US are accepted; anything else throws before the directory
        // is created.
        require(locale.matches(Regex("[a-z]{2}-[A-Z]{2}")))
        directory.mkdirs()
        return AtomicFile(File(directory, "$namespace-$locale.json"))
    }
}
