/*
 * Holds one offer's display text, verified flag, and optional action, image and link.
 */
package com.example.hitv.data.monetization

data class DemoOffer(
    val id: String,
    val title: String,
    val summary: String,
    val verified: Boolean,
    val requiredAction: String = "",
    val imageUrl: String? = null,
    val offerUrl: String? = null,
)
