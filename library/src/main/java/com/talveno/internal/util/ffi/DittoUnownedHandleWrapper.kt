/*
 * Implements DittoHandle by passing the stored pointer, unchanged and possibly null, straight to
 * each callback.
 */
package com.talveno.internal.util.ffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.kotlinx.cinterop.CPointer

public class DittoUnownedHandleWrapper(rustDittoHandle: CPointer<CDitto>?) :
    com.talveno.internal.util.ffi.DittoHandle {
    /**
     * No code here frees or clears it.
     */
    private var handle: CPointer<CDitto>? = rustDittoHandle

    override fun <R> with(ffiUsage: (CPointer<CDitto>?) -> R): R {
        return ffiUsage(handle)
    }
}
