/*
 * Carries an optional link and the list of watch providers.
 */
package com.example.hitv.data.monetization

data class ProviderReveal(val link: String?, val providers: List<WatchProvider>)
