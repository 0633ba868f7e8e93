package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import java.util.concurrent.atomic.AtomicLong

/**
 * An wrapper for unowned [cPointer] that is shared across multiple threads. You can [acquire]
 * the cPointer or [release] it manually, or execute blocks of code that use the pointer using
 * the methods [withPointer] or [tryWithPointer].
 *
 * The pointer can be [invalidate]d at any time. After the pointer is invalidated, [acquire]
 * or [withPointer] calls will throw exceptions. [tryWithPointer] will not call the block
 * in case of invalidation
 */
internal class UnownedCPointer<Pointee : CPointed>(pointer: CPointer<Pointee>) {
    private val pointer = AtomicReference(pointer)
    /**
     * Number of outstanding acquisitions; negative from the moment invalidate runs.
     */
    private val permits = AtomicLong(0)
    private var invalidationThrowable: CPointerInvalidationMarkerThrowable? = null

    /**
     * Execute the given function [block] using the cPointer this object is wrapping and return
     * its result, if this call wasn't invalidated. Otherwise, throws an exception
     */
    inline fun <T> withPointer(block: (CPointer<Pointee>) -> T): T {
        // The permit is released in finally, so it is returned even if block throws.
        val cPointer = acquire()
        try {
            return block(cPointer)
        } finally {
            release()
        }
    }

    /**
     * Try to execute the given function [block] using the cPointer this object is wrapping and
     * then return its result, if this call didn't invalidate. Otherwise, returns null
     */
    inline fun <T> tryWithPointer(block: (CPointer<Pointee>) -> T): T? {
        // No release on the null path: the increment leaves the count far below zero, so it still
        // reads as invalidated.
        val cPointer = tryAcquire() ?: return null
        try {
            return block(cPointer)
        } finally {
            release()
        }
    }

    /**
     * Acquire the ownership of this object, preventing it from being
     * freed by concurrent invalidations until [release] is called.
     *
     * This should only be used if [withPointer] cannot be used (because the pointer is needed for a
     * prolonged period of time), and it should have a [release] call associated with it.
     *
     * User should also only call this function on the same thread that owns this object,
     * concurrent calls from multiple threads is not allowed.
     *
     * @throws IllegalStateException if this object is invalidated
     */
    @PublishedApi
    internal fun acquire(): CPointer<Pointee> {
        return tryAcquire() ?: throw IllegalStateException("Cannot acquire $this")
    }

    /**
     * Tries to acquire the ownership of this object, preventing it from being
     * freed by concurrent invalidations until [release] is called.
     *
     * This should also only be used if [withPointer] cannot be used (because the pointer is needed for a
     * prolonged period of time), and it should have a [release] call associated with it.
     *
     * User should also only call this function on the same thread that owns this object,
     * concurrent calls from multiple threads is not allowed.
     *
     * @return null if the object was already invalidated. The result of [acquire] otherwise.
     */
    @PublishedApi
    internal fun tryAcquire(): CPointer<Pointee>? {
        // Increment first, then test the old value; an invalidated count stays negative after the
        // extra increment.
        val oldPermits = permits.getAndIncrement()
        return if (oldPermits < 0) null else pointer.value
    }

    /**
     * Releases the single permit acquired before.
     *
     * @throws IllegalStateException if the object has been invalidated meanwhile or permits is 0.
     */
    @PublishedApi
    internal fun release() {
        // A negative old value means invalidate ran while this permit was held.
        val oldPermits = permits.getAndDecrement()
        if (oldPermits < 0) {
            throw IllegalStateException(
                "$this was invalidated before released! See the cause of this exception to see where it was invalidated (only in debug mode)",
                invalidationThrowable
            )
        }
        // An old value of zero means no permit was outstanding.
        check(oldPermits != 0L) { "$this was released more times than acquired!" }
    }

    /**
     * Invalidate the given pointer. After this call, all [withPointer] and [acquire] calls will throw.
     *
     * @throws IllegalStateException if this method was already called before.
     */
    fun invalidate() {
        // The marker is set regardless of outstanding permits, so holders fail later in release
        // instead of blocking this call.
        val oldPermits = permits.getAndSet(INVALID_POINTER_PERMIT_MARKER)
        // A negative old value means an earlier call; in debug builds a missing marker throwable
        // means that call has not finished recording, taken as concurrent invalidation.
        if (oldPermits < 0) {
            // if we have the invalidationThrowable field, that means that this could be the second call
            if (invalidationThrowable == null && isDebugBuild) {
                // if we got here in debug builds, it means it's probably value was modified from
                // multiple concurrent threads.
                throw IllegalStateException("$this is probably being invalidated from multiple threads!")
            }
            throw IllegalStateException(
                "$this was already invalidated! See the cause of this exception to see where it was invalidated previously (only in debug mode)",
                invalidationThrowable
            )
        }
        if (pointer.getAndSet(null) == null) {
            throw IllegalStateException(
                "$this was already invalidated, but the permits wasn't negative as expected! See the cause of this exception to see where it was invalidated (only in debug mode)",
                invalidationThrowable
            )
        }
        // Debug builds only; elsewhere the exceptions' cause stays null.
        if (isDebugBuild) {
            invalidationThrowable = CPointerInvalidationMarkerThrowable()
        }
    }

    /**
     * A dummy throwable whose sole purpose is to record a stacktrace
     */
    class CPointerInvalidationMarkerThrowable : Throwable("CPointer was invalidated here")

    /**
     * The marker is -2^62: about 2^62 extra increments or decrements fit before overflow, so the
     * count stays negative.
     */
    private companion object {
        /**
         * A marker value to represent invalid permits.
         */
        // Start 63 bits from 1 (i.e -4611686018427387904)
        @Deprecated("")
        const val INVALID_POINTER_PERMIT_MARKER: Long = Long.MIN_VALUE shr 1
    }
}
