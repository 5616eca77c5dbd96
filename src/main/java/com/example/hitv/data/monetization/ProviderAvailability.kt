/*
 * Reports whether providers are available and how many there are.
 */
package com.example.hitv.data.monetization

data class ProviderAvailability(val available: Boolean, val providerCount: Int)
