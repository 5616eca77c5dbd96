/*
 * Abstracts reading and writing a single text value, where a read may yield null.
 */
package com.example.hitv.data.discovery

interface TextStorage {
    fun read(): String?
    fun write(value: String)
}
