/*
 * Wraps a ReentrantLock and one of its conditions so that waiting and signalling are reachable
 * only inside locked, where the lock is held as the condition API requires.
 */
package com.talveno.internal.util

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

internal class Condition() {
    inner class AcquiredLock {
        @Throws(InterruptedException::class)
        fun await() {
            condition.await()
        }

        @Throws(InterruptedException::class)
        fun await(timeoutMs: Long): Boolean {
            return condition.await(timeoutMs, TimeUnit.MILLISECONDS)
        }

        fun signalAll() {
            condition.signalAll()
        }
    }

    private val javaLock: Lock = ReentrantLock()
    private val condition = javaLock.newCondition()
    private val lock = AcquiredLock()

    /**
     * The lock is released in finally, so the lock is still unlocked when block throws, including
     * an interrupted await.
     */
    fun <T> locked(block: AcquiredLock.() -> T) : T {
        javaLock.lock()
        try {
            return block(lock)
        } finally {
            javaLock.unlock()
        }
    }
}
