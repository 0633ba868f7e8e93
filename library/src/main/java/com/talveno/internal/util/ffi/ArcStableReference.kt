package com.talveno.internal.util.ffi

import com.talveno.dittoffi.StableRef
import com.talveno.internal.util.AtomicReference
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointer

/**
 * A very simple reference counting implementation that uses a stable reference to communicate across language
 * boundaries with a C/Rust FFI. The owning value is retained until all references to it are released.
 */
class ArcStableReference<T : Any>(private val owner: T) {

    /**
     * null means no stable reference exists. One is created on the first retain and disposed when
     * the count returns to 0, so a later retain creates a new handle.
     */
    private val stableReferenceWithCounter = AtomicReference<StableReferenceWithCounter<T>?>(null)

    /**
     * Retains the owner value by resolving its stable reference, provides it for usage and releases it after the
     * action completes.
     */
    inline fun <R> use(action: StableReferenceUsageScope.(StableRef<T>) -> R): R {
        // retain runs outside the try, so release is not called if it throws.
        val stableReference = retain()
        return try {
            StableReferenceUsageScope.action(stableReference)
        } finally {
            release()
        }
    }

    fun retain(): StableRef<T> {
        while (true) {
            val existingReferenceWithCounter = stableReferenceWithCounter.value
            if (existingReferenceWithCounter == null) {
                // Two threads may both see null and each create a handle. Only the CAS winner's
                // handle stays live.
                val newReferenceWithCounter = StableReferenceWithCounter(StableRef.create(owner), referenceCount = 1)
                val result = stableReferenceWithCounter.compareAndSet(existingReferenceWithCounter, newReferenceWithCounter)
                if (result) {
                    return newReferenceWithCounter.stableReference
                }
                else {
                    // Another thread updated. Perform cleanup and try again
                    newReferenceWithCounter.stableReference.dispose()
                    continue
                }
            }
            else {
                // increment() returns a new copy, and the CAS compares holders by identity. Any
                // update since the read makes the CAS fail, and the loop retries.
                val updatedReferenceWithCounter = existingReferenceWithCounter.increment()
                val result = stableReferenceWithCounter.compareAndSet(existingReferenceWithCounter, updatedReferenceWithCounter)
                if (result) {
                    return updatedReferenceWithCounter.stableReference
                }
            }
        }
    }

    fun release() {
        while (true) {
            // Releasing with nothing retained returns silently.
            val existingReferenceWithCounter = stableReferenceWithCounter.value ?: return
            val updatedReferenceWithCounter = existingReferenceWithCounter.decrement()
            if (updatedReferenceWithCounter.referenceCount <= 0) {
                // The holder is removed before dispose, and only the thread that wins the CAS
                // disposes. A concurrent retain then fails its CAS and creates a new handle
                // instead of reusing this one.
                val result = stableReferenceWithCounter.compareAndSet(existingReferenceWithCounter, null)
                if (result) {
                    existingReferenceWithCounter.stableReference.dispose()
                    return
                }
            }
            else {
                val result = stableReferenceWithCounter.compareAndSet(existingReferenceWithCounter, updatedReferenceWithCounter)
                if (result) {
                    return
                }
            }
        }
    }

    /**
     * Immutable, so the handle and its count change together in a single CAS.
     */
    private data class StableReferenceWithCounter<T : Any>(
        val stableReference: StableRef<T>,
        val referenceCount: Int
    ) {
        fun increment(): StableReferenceWithCounter<T> {
            return this.copy(referenceCount = referenceCount + 1)
        }

        fun decrement(): StableReferenceWithCounter<T> {
            return this.copy(referenceCount = referenceCount - 1)
        }
    }

    /**
     * The interface that all owner types of [ArcStableReference] should implement to expose the stable reference for
     * usage.
     */
    interface Owner {
        val arcStableReference: ArcStableReference<*>
    }

    /**
     * The scope in which [ArcStableReference] exposes its reference to be used. Contains useful utilities for working
     * with the underlying reference.
     */
    object StableReferenceUsageScope {

        val retain: CPointer<CFunction<(CPointer<*>) -> Unit>> = arcStableReferenceOwnerRetain_cptr

        val retainAndGetPointer: CPointer<CFunction<(CPointer<*>) -> CPointer<*>>> = arcStableReferenceOwnerRetainAndGetPointer_cptr

        val release: CPointer<CFunction<(CPointer<*>) -> Unit>> = arcStableReferenceOwnerRelease_cptr
    }
}
