/*
 * An IOException with a fixed message about the local catalog network permission.
 */
package com.example.hitv.data.discovery

import java.io.IOException

class LocalNetworkAccessRequired :
    IOException("Local catalog network permission required")
