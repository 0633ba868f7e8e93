/*
 * A minimal semaphore contract: a blocking acquire, a time-bounded acquire that reports success,
 * and release.
 */
package com.talveno.internal.util

import kotlin.time.Duration

/**
 * An internal semaphore API.
 */
@InternalDittoThreadSafeApi
interface Semaphore {
    @Throws(InterruptedException::class)
    fun acquire()
    fun acquireWithTimeout(timeout: Duration): Boolean
    fun release()
}
