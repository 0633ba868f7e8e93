package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import kotlin.concurrent.Volatile

/**
 * A thread safe consumable C pointer.
 *
 * In debug builds, if the CPointer was already consumed, an exception is thrown that
 * contains the stack trace of the place where the pointer was "consumed".
 */
internal class ConsumableCPointer<T: CPointed>(
    pointer: CPointer<T>
) {
    private val pointer = AtomicReference(pointer)
    @Volatile
    private var consumerThrowable: CPointerConsumeMarkerThrowable? = null

    /**
     * If the pointer was already consumed, throws an IllegalStateException
     */
    fun consume(): CPointer<T> {
        // The swap to null is atomic, so when two threads race exactly one gets the pointer and
        // the other throws.
        val pointer = pointer.getAndSet(null)
        if (pointer == null) {
            val message = "ConsumableCPointer was already consumed! " +
                    "See the cause of this exception to see where it was consumed (only in debug mode)"
            // consumerThrowable stays null outside debug builds, so the exception then has no
            // cause. In debug builds the consuming thread sets it right after its swap.
            var cause = consumerThrowable
            if (isDebugBuild()) {
                while (cause == null) {
                    cause = consumerThrowable
                }
            }
            throw IllegalStateException(message, cause)
        }

        // Only the thread that won the swap gets here; its stack becomes the cause reported by
        // later consume() calls.
        if (isDebugBuild()) {
            consumerThrowable = CPointerConsumeMarkerThrowable()
        }
        return pointer
    }

    /**
     * Never thrown itself; it only carries the stack trace of the consuming call.
     */
    class CPointerConsumeMarkerThrowable internal constructor(): Throwable(
        message = "CPointer was consumed here"
    )
}
