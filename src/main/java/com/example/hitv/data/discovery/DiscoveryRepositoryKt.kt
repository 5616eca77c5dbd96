/*
 * Maps a failure to the CatalogIssue shown to the user. Branches are tried in order and the first
 * matching type wins; any exception not listed is reported as CONNECTION.
 */
@file:JvmName("DiscoveryRepositoryKt")

package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.catalog.BackendNotConfigured
import com.example.hitv.data.catalog.CatalogContractException
import com.example.hitv.data.catalog.CatalogIssue

internal fun issueFor(exception: Exception): CatalogIssue = when (exception) {
    is LocalNetworkAccessRequired -> CatalogIssue.LOCAL_NETWORK_PERMISSION
    is BackendNotConfigured -> CatalogIssue.NOT_CONFIGURED
    is CatalogContractException -> CatalogIssue.INVALID_RESPONSE
    is BackendHttpException -> CatalogIssue.SERVICE
    else -> CatalogIssue.CONNECTION
}
