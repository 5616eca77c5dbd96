/*
 * Outcomes of resolving an embed: only Ready carries a descriptor, and the other six cases hold no
 * data.
 */
package com.example.hitv.data.embed

sealed interface EmbedResult {
    data class Ready(val descriptor: EmbedDescriptor) : EmbedResult
    data object Disabled : EmbedResult
    data object SignInRequired : EmbedResult
    data object Denied : EmbedResult
    data object Expired : EmbedResult
    data object Unavailable : EmbedResult
    data object Failed : EmbedResult
}
