package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import java.util.concurrent.atomic.AtomicLong

/**
 * A C pointer semantically owned by someone else. This wrapper allows the pointer to be used
 * multiple times and track that the pointer is not invalidated when it should be used by checking
 * for a matching count of [acquire] and [release] calls.
 *
 * Use this wrapper when it's unknown if or when the pointer can be invalidated (ex: a pointer that
 * was returned by a CInterop function).
 *
 * In debug builds, if pointer was invalidated without waiting for [release] calls or if its
 * permits underflow, an exception is thrown that contains the stack trace of the place where the pointer was "invalidated".
 */
internal class UnownedCPointer<Pointee: CPointed>(
    pointer: CPointer<Pointee>
) {
    private val pointer = AtomicReference(pointer)
    /**
     * Number of outstanding acquires. Any negative value means invalidated.
     */
    private val permits = AtomicLong(0L)
    // Used only in debug builds to record the first stack trace we invalidated the pointer at
    // so that we can throw exceptions with it in later method calls.
    private var invalidationThrowable: CPointerInvalidationMarkerThrowable? = null

    fun invalidate() {
        // The marker goes in unconditionally, so tryAcquire fails from here on even if a check
        // below throws. Outstanding acquires are not waited for, and their later release() throws.
        val currentPermits = permits.getAndSet(INVALID_POINTER_PERMIT_MARKER)

        // A negative count means invalidate already ran. In a debug build with no marker yet, the
        // earlier call has swapped the count but not yet stored its stack.
        if (currentPermits < 0L) {
            if (invalidationThrowable == null && isDebugBuild()) {
                throw IllegalStateException("$this is probably being invalidated from multiple threads!")
            } else {
                val message = "$this was already invalidated! " +
                        "See the cause of this exception to see where it was invalidated previously " +
                        "(only in debug mode)"
                throw IllegalStateException(message, invalidationThrowable)
            }
        }

        val alreadyInvalidated = pointer.getAndSet(null) == null
        if (alreadyInvalidated) {
            val message = "$this was already invalidated, but the permits wasn't negative as expected! " +
                    "See the cause of this exception to see where it was invalidated (only in debug mode)"
            throw IllegalStateException(message, invalidationThrowable)
        }

        if (isDebugBuild()) {
            invalidationThrowable = CPointerInvalidationMarkerThrowable()
        }
    }

    /**
     * release runs in finally, so a throwing block still returns its permit. acquire throws if the
     * pointer was invalidated.
     */
    inline fun <T> withPointer(block: (CPointer<Pointee>) -> T): T {
        val cPointer = this.acquire()
        try {
            return block(cPointer)
        }
        finally {
            this.release()
        }
    }

    /**
     * Executes the [block] with the pointer if it's acquirable. Otherwise, returns null.
     */
    inline fun <T> tryWithPointer(block: (CPointer<Pointee>) -> T): T? {
        val cPointer = this.tryAcquire()
        return if (cPointer == null) null else {
            try {
                block(cPointer)
            } finally {
                this.release()
            }
        }
    }

    @PublishedApi
    internal fun acquire(): CPointer<Pointee> {
        return tryAcquire() ?: throw IllegalStateException("Cannot acquire $this")
    }

    @PublishedApi
    internal fun tryAcquire(): CPointer<Pointee>? {
        // Increments even when invalidated, and no release follows a failed attempt. The marker is
        // -2^62, so the count stays negative however many attempts fail.
        val previousPermits = this.permits.getAndIncrement()
        return if (previousPermits < 0L) null else this.pointer.value
    }

    @PublishedApi
    internal fun release() {

        // A previous count of 0 means this release has no matching acquire.
        val previousPermits = this.permits.getAndDecrement()

        if (previousPermits < 0L) {
            val message = "$this was invalidated before released! " +
                    "See the cause of this exception to see where it was invalidated (only in debug mode)"
            throw IllegalStateException(message, invalidationThrowable)
        }

        if (previousPermits == 0L) {
            throw IllegalStateException("$this was released more times than acquired!")
        }
    }

    class CPointerInvalidationMarkerThrowable internal constructor(): Throwable(
        message = "CPointer was invalidated here"
    )

    private companion object {
        /**
         * Any negative value will be considered the pointer is invalidated.
         */
        @Deprecated("FFI-Runtime-Bindings")
        const val INVALID_POINTER_PERMIT_MARKER =  -0b01000000_00000000_00000000_00000000_00000000_00000000_00000000_00000000L
    }
}
