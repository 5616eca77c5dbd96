/*
 * Reads and writes one text file through Android's AtomicFile, enforcing a byte limit in both
 * directions.
 */
package com.example.hitv.data.discovery

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class AtomicTextStorage(
    private val file: File,
    private val maxBytes: Long = 4L * 1024L * 1024L
) : TextStorage {
    /**
     * A missing file reads as null; an oversized file throws IOException instead of being loaded.
     */
    override fun read(): String? = try {
        if (file.length() > maxBytes) throw IOException("Saved data exceeds storage limit")
        String(AtomicFile(file).readFully())
    } catch (_: FileNotFoundException) {
        null
    }

    override fun write(value: String) {
        val bytes = value.toByteArray()
        if (bytes.size > maxBytes) throw IOException("Saved data exceeds storage limit")
        file.parentFile!!.also { directory ->
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot initialize private storage")
        }
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        // On any failure, failWrite discards the partial write so the previous contents stay, and
        // the error is rethrown.
        try {
            output.write(bytes)
            atomicFile.finishWrite(output)
        } catch (error: Exception) {
            atomicFile.failWrite(output)
            throw error
        }
    }
}
