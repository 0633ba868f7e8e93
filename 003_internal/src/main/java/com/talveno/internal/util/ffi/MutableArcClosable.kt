/*
 * Wraps an optional value in an ArcClosable so callers can use, retain or release it, and set()
 * swaps in a new value. set() installs the new wrapper before releasing the old one, so holders of
 * an earlier retain keep their value until they release it.
 */
package com.talveno.internal.util.ffi

/**
 * Holds a replaceable, reference-counted [ArcClosable] whose value is freed
 * with [free] once it is no longer retained.
 */
internal class MutableArcClosable<T>(
    value: T? = null,
    private val free: (T) -> Unit
) {

    internal companion object {
        operator fun <T : AutoCloseable> invoke(
            value: T? = null
        ) = MutableArcClosable(value) { it.close() }
    }

    @kotlin.concurrent.Volatile
    private var arcClosable: ArcClosable<T>? = value
        ?.let { ArcClosable(it, free) }

    fun <R> use(action: (T) -> R): R? {
        // With no value held, action is not run and null is returned.
        val arcClosable = this.arcClosable ?: return null
        return arcClosable.use(action)
    }

    fun retain(): T? = this.arcClosable?.retain()

    fun release() {
        this.arcClosable?.release()
    }

    fun set(value: T?) {
        val previousArcCloseable = this.arcClosable

        this.arcClosable = value?.let {
            ArcClosable(it, free)
        }

        previousArcCloseable?.let { it.release() }
    }

}
