package com.talveno.internal

import com.talveno.dittoffi.ArcDynFn0_void
import com.talveno.dittoffi.call
import com.talveno.dittoffi.release
import com.talveno.internal.util.InternalDittoResource
import com.talveno.kotlinx.cinterop.CValue

/**
 * Wraps a native signal-next callback.
 */
internal class InternalDittoSignalNext<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private val ffiSignalNext: CValue<ArcDynFn0_void>,
) : InternalDittoResource.Node<BaseError>(initializer) {
    /**
     * Invokes the native callback if the resource is still active.
     */
    fun call() {
        runIfActive {
            // This resolves to the imported native call, not this method, because it takes an
            // argument.
            call(ffiSignalNext)
        }
    }

    /**
     * Releases the native callback.
     */
    override fun doClose() {
        // After release, ffiSignalNext must not be invoked again.
        release(ffiSignalNext)
    }
}
