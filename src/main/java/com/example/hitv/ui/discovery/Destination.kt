package com.example.hitv.ui.discovery

/**
 * Navigation destinations of the app.
 */
enum class Destination { HOME, BROWSE, SEARCH, MY_LIST, SETTINGS, NEWS, WATCH_HISTORY }
