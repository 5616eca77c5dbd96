/*
 * A thin wrapper that passes the locale string straight to discovery.load.
 */
package com.example.hitv

import com.example.hitv.ui.discovery.DiscoveryViewModel

internal fun loadDiscoveryLocale(discovery: DiscoveryViewModel, locale: String) =
    discovery.load(locale)
