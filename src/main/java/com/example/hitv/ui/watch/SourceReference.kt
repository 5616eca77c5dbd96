/*
 * Wraps a receiver as a zero-argument function that, when invoked, calls source() on that receiver
 * and returns the resulting PlaybackSource.
 */
package com.example.hitv.ui.watch

import com.example.hitv.data.playback.OriginalDemo
import com.example.hitv.data.playback.PlaybackSource
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to OriginalDemo.source on the given receiver.
internal class SourceReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    OriginalDemo::class.java,
    "source",
    "source()Lcom/example/hitv/data/playback/PlaybackSource;",
    0,
), kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): PlaybackSource {
        // A receiver that is not an OriginalDemo throws ClassCastException here.
        return (receiver as OriginalDemo).source()
    }
}
