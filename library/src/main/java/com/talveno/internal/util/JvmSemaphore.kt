/*
 * Adapts java.util.concurrent.Semaphore to the internal Semaphore interface.
 */
package com.talveno.internal.util

import java.util.concurrent.TimeUnit
import kotlin.time.Duration

internal class JvmSemaphore (permits: Int) : Semaphore {
    private val semaphore = java.util.concurrent.Semaphore(permits)

    @Throws(InterruptedException::class)
    override fun acquire() = semaphore.acquire()

    /**
     * The duration is converted to whole nanoseconds; the call returns false if no permit becomes
     * free within that time.
     */
    override fun acquireWithTimeout(timeout: Duration): Boolean =
        semaphore.tryAcquire(timeout.inWholeNanoseconds, TimeUnit.NANOSECONDS)

    override fun release() = semaphore.release()
}
