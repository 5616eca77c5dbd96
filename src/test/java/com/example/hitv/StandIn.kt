package com.example.hitv

import stubs.Backend

/** Starts the stand-in backend of stubs/ once per test JVM (Robolectric's sandboxes share the JVM). */
object StandIn {
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty("hitv.stand-in") == null) {
                Backend.start()
                System.setProperty("hitv.stand-in", "started")
            }
        }
    }
}
