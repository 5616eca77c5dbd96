/*
 * Stores string values by key; read may return null.
 */
package com.example.hitv.data.discovery

interface ResourceCache { fun read(key: String): String?; fun write(
    key: String,
    value: String,
) }
