/*
 * Keeps a replaceable ArcClosable around a value, built with the supplied free function; use,
 * retain and release act on whichever wrapper is current.
 */
package com.talveno.internal.util.ffi

class MutableArcClosable<T : Any>(
    value: T? = null,
    private val free: (T) -> Unit
) {
    @PublishedApi
    @Volatile
    internal var arcClosable: ArcClosable<T>? = value?.let { ArcClosable(it, free) }

    inline fun <R> use(action: (T) -> R): R? {
        // Read once so retain and release reach the same wrapper even if set replaces the field
        // meanwhile.
        val arcClosable = this.arcClosable
        return if (arcClosable != null) {
            val value = arcClosable.retain()
            try {
                value?.let { action(it) }
            } finally {
                arcClosable.release()
            }
        } else {
            null
        }
    }

    fun retain(): T? {
        return arcClosable?.retain()
    }

    fun release() {
        arcClosable?.release()
    }

    fun set(value: T?) {
        val previousArcClosable = arcClosable
        arcClosable = value?.let { ArcClosable(it, free) }
        // The old wrapper is released only after the field points at the new one.
        previousArcClosable?.release()
    }

    companion object {
        operator fun <T : AutoCloseable> invoke(value: T? = null): MutableArcClosable<T> {
            return MutableArcClosable(value) { it.close() }
        }
    }
}
