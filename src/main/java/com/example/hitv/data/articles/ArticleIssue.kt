package com.example.hitv.data.articles

/**
 * Why an article request failed; NOT_FOUND is a 404, SERVICE any other HTTP status.
 */
enum class ArticleIssue {
    NOT_FOUND,
    SERVICE,
    INVALID_RESPONSE,
    NOT_CONFIGURED,
    LOCAL_NETWORK_PERMISSION,
    CONNECTION,
}
