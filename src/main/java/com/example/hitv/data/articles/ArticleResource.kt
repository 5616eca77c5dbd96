/*
 * Holds an article result together with its loading, staleness and error state.
 */
package com.example.hitv.data.articles

data class ArticleResource<T>(
    val data: T? = null,
    val loading: Boolean = false,
    val stale: Boolean = false,
    val issue: ArticleIssue? = null,
)
