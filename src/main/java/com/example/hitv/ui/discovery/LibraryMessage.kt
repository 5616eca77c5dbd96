/*
 * Library notices for the UI; search sets WRITE_FAILED when saving history fails.
 */
package com.example.hitv.ui.discovery

enum class LibraryMessage { WRITE_FAILED, LIMIT_REACHED }
