package com.example.hitv

import stubs.Backend

/** Starts the stand-in backend of stubs/ once per test JVM (Robolectric's sandboxes share the JVM). */
object StandIn {
    /** The running stand-in; typed Any because each Robolectric sandbox loads its own copy of the class. */
    fun start(): Any = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("hitv.stand-in") { Backend.start() }
    }
}
