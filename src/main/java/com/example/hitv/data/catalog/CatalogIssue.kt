/*
 * Kinds of problem a catalog load can report to its caller.
 */
package com.example.hitv.data.catalog

enum class CatalogIssue {
    NOT_CONFIGURED,
    CONNECTION,
    SERVICE,
    INVALID_RESPONSE,
    LOCAL_NETWORK_PERMISSION
}
