package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import kotlin.concurrent.Volatile

/**
 * An owned cPointer that can be consumed only once. An exception will be thrown if this object
 * is consumed multiple times.
 */
internal class ConsumableCPointer<T : CPointed>(pointer: CPointer<T>) {
    private val pointer = AtomicReference(pointer)
    @Volatile
    private var consumerThrowable: CPointerConsumeMarkerThrowable? = null

    /**
     * Try to consume `this`.
     *
     * @return If not consumed, this pointer. Throws IllegalStateException otherwise
     */
    fun consume(): CPointer<T> {
        // getAndSet makes exactly one caller receive the pointer, even under concurrent calls;
        // every later call throws.
        val consumed = pointer.getAndSet(null)
            ?: throw IllegalStateException(
                "ConsumableCPointer was already consumed! See the cause of this exception to see where it was consumed (only in debug mode)",
                awaitConsumerThrowable()
            )
        // Recorded only in debug builds, so the exception's cause is null otherwise.
        if (isDebugBuild) {
            consumerThrowable = CPointerConsumeMarkerThrowable()
        }
        return consumed
    }

    /**
     * In debug builds the consuming thread records its marker right after its swap, so a losing
     * thread waits for it.
     */
    private fun awaitConsumerThrowable(): CPointerConsumeMarkerThrowable? {
        while (isDebugBuild && consumerThrowable == null) Thread.onSpinWait()
        return consumerThrowable
    }

    /**
     * A dummy throwable whose sole purpose is to record a stacktrace
     */
    class CPointerConsumeMarkerThrowable : Throwable("CPointer was consumed here")
}
