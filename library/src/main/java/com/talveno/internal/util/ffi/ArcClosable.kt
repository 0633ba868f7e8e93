package com.talveno.internal.util.ffi

import com.talveno.internal.util.MutexLock

/**
 * A retain/release multiplexer tailored specifically for closable FFI objects to make their proper multi-threaded
 * usage easier. The reason this implementation is different from something standard like [Semaphore] is that it is
 * stateful to avoid retaining once the object was already released.
 */
class ArcClosable<T : Any> (
    private var value: T?,
    private val free: (T) -> Unit
) {

    /**
     * Starts at 1 for the creator's reference, which its own release() drops. The value is freed
     * when the count reaches 0.
     */
    private var counter = 1
    private var syncMutex = MutexLock()

    /**
     * Retains the underlying value for usage and releases it after the [action]'s block is finished.
     *
     * If the underlying value was already released, returns null.
     */
    inline fun <R> use(action: (T) -> R): R? {
        val value = retain()
        return try {
            // release() also runs when retain() returned null and did not increment, which pushes
            // the count below 0.
            if (value == null) null else action(value)
        } finally {
            release()
        }
    }

    /**
     * Increments the reference count by one and returns a reference to the underlying value if not released.
     *
     * If the underlying value was already released, returns null.
     */
    fun retain(): T? {
        syncMutex.withLock {
            // Once the count has reached 0 it is never incremented again, so a freed value is
            // never handed out.
            return if (counter > 0) {
                counter += 1
                value
            } else {
                null
            }
        }
    }

    /**
     * Decrements the reference count and releases the underlying value if reached zero. Does nothing if already
     * released.
     */
    fun release() {
        syncMutex.withLock {
            counter -= 1
            // Only the step to exactly 0 frees. Further releases make the count negative and free
            // nothing.
            if (counter == 0) {
                value?.let(free)
                value = null
            }
        }
    }

    companion object {
        /**
         * Creates an [ArcClosable] and captures the value with a `close()` function.
         */
        operator fun <T : AutoCloseable> invoke(value: T): ArcClosable<T> {
            // Lets ArcClosable(x) wrap any AutoCloseable, with close() as the free step.
            return ArcClosable(value) { it.close() }
        }
    }
}
