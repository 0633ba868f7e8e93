package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Reference-counted access to a native pointer that close frees.
 */
public interface CPointerTracking<BaseError : Throwable, Pointed : CPointed> {
    /**
     * If the close has not been initiated, the pointer will be acquired and the handle returned.
     * You must make sure to release hold with a subsequent call to [releaseHandle].
     * Not releasing leads to undefined behavior and a memory leak.
     */
    public fun tryObtainHandle(): CPointer<Pointed>?

    public fun obtainHandle(
        methodName: String = methodNameLookup,
    ): CPointer<Pointed>

    /**
     * Releases a handle previously obtained by a call to [obtainHandle] or any other convenience method.
     */
    public fun releaseHandle(handle: CPointer<Pointed>)

    /**
     * Ends access to the pointer; obtaining a handle afterwards fails.
     */
    public fun close()
}
