/*
 * Bundles three directory handles (files, cache, secure) into one value compared by content.
 */
package com.example.hitv

import java.io.File

internal data class AppDirectories(
    val files: File,
    val cache: File,
    val secure: File,
)
