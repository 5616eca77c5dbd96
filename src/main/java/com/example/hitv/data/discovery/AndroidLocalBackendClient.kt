/*
 * Wraps another BackendClient and, before each call, throws LocalNetworkAccessRequired when
 * LocalBackendPolicy says the local-network permission is needed for this debug flag, SDK level
 * and base URL but the permission check returns false; otherwise it forwards the call unchanged.
 */
package com.example.hitv.data.discovery

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.example.hitv.data.catalog.BackendClient

class AndroidLocalBackendClient(
    private val delegate: BackendClient,
    private val context: Context,
    private val baseUrl: String,
    private val debug: Boolean,
    private val permissionGranted: () -> Boolean = {
        context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED
    }
) : BackendClient {

    override suspend fun get(path: String, query: Map<String, String>): String {
        if (LocalBackendPolicy.requiresPermission(
                debug, Build.VERSION.SDK_INT, baseUrl
            ) && !permissionGranted()
        ) throw LocalNetworkAccessRequired()
        return delegate.get(path, query)
    }
}
