package com.example.hitv.data.articles

/**
 * A slug goes unencoded into the request path as one segment, so it may hold only letters,
 * digits, '_' and '-', and at most 120 of them.
 */
object ArticleIdentity {
    private val slugPattern = Regex("[A-Za-z0-9_-]{1,120}")

    fun valid(slug: String): Boolean = slug.matches(slugPattern)
}
