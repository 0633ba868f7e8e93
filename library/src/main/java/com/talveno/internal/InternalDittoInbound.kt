/*
 * Wraps a native inbound value as a resource node whose close releases it, and copies its payload
 * bytes out on demand.
 */
package com.talveno.internal

import com.talveno.dittoffi.Inbound
import com.talveno.dittoffi.dittoffi_bytes_as_slice
import com.talveno.dittoffi.dittoffi_bytes_drop
import com.talveno.dittoffi.dittoffi_inbound_payload
import com.talveno.dittoffi.dittoffi_inbound_release
import com.talveno.dittoffi.toByteArray
import com.talveno.internal.util.InternalDittoResource
import com.talveno.kotlinx.cinterop.CValue

public class InternalDittoInbound<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private var inbound: CValue<Inbound>
) : InternalDittoResource.Node<BaseError>(initializer) {

    override fun doClose() =
        dittoffi_inbound_release(inbound)

    fun payload(): ByteArray =
        requireActive {
            // The native byte buffer is dropped only after the slice is copied into a ByteArray,
            // so the result outlives the native memory.
            val dynamicArray = dittoffi_inbound_payload(inbound)
            val slice = dittoffi_bytes_as_slice(dynamicArray)
            slice.toByteArray().also { dittoffi_bytes_drop(dynamicArray) }
        }
}
