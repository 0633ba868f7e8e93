/*
 * Gives scoped access to a possibly null CDitto pointer through a callback whose result is
 * returned.
 */
package com.talveno.internal.util.ffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.kotlinx.cinterop.CPointer

public interface DittoHandle {
    public fun <R> with(ffiUsage: (CPointer<CDitto>?) -> R): R

    /**
     * A null handle yields null and ffiUsage is skipped.
     */
    public fun <R> ifNonNull(ffiUsage: (CPointer<CDitto>) -> R): R? {
        return with { handle ->
            if (handle != null) ffiUsage(handle)
            else null
        }
    }
}
