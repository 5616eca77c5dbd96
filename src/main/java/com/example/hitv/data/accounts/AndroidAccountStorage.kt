package com.example.hitv.data.accounts

import android.util.AtomicFile
import com.example.hitv.data.discovery.AtomicTextStorage
import java.io.File
import java.io.IOException

/**
 * Keeps the session in one file inside directory; a missing file reads as null and writing null
 * deletes it. Failures are thrown so AccountRepository reports them as STORAGE.
 */
internal class AndroidAccountStorage(directory: File) : AccountStorage {
    private val file = File(directory, "account-session-v1.json")
    private val text = AtomicTextStorage(file, 65536L)

    override fun read(): String? = text.read()

    override fun write(value: String?) {
        if (value != null) return text.write(value)
        AtomicFile(file).delete()
        if (file.exists()) throw IOException("Cannot delete account session")
    }
}
