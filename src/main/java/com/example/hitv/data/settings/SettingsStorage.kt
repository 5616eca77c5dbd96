/*
 * Reads and writes the whole UserSettings at once.
 */
package com.example.hitv.data.settings

interface SettingsStorage {
    fun read(): UserSettings
    fun write(settings: UserSettings)
}
