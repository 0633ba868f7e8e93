/*
 * Declares permit acquisition and release, plus stop, awaitStopped and close operations over a
 * five-state lifecycle; the waiting operations take a monotonic deadline rather than a duration.
 */
package com.talveno.internal.util

import kotlin.time.TimeSource.Monotonic.ValueTimeMark

/**
 * Tracks internal permits.
 */
@InternalDittoThreadSafeApi
interface InternalDittoResourcePermitTracking {
    enum class State {
        Active,
        Stopping,
        Stopped,
        Closing,
        Closed
    }

    val state: State

    fun acquireIfActive(): Boolean
    fun acquireIfNotStopped(): Boolean
    fun release()

    fun stop(): Boolean
    fun awaitStopped(timeout: ValueTimeMark): Boolean
    fun close(timeout: ValueTimeMark, cleanup: () -> Unit): Boolean
}
