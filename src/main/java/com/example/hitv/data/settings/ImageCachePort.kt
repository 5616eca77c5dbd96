/*
 * Reports image cache sizes and removes one cached key or clears everything.
 */
package com.example.hitv.data.settings

interface ImageCachePort {
    val diskBytes: Long
    val memoryBytes: Long
    fun remove(key: String): Boolean
    fun clear()
}
