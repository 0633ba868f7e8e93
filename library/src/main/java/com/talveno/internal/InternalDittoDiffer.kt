/*
 * Wraps a native differ created by dittoffi_differ_new at construction and released in free; diff
 * hands the native handles of query result items to that differ and decodes the CBOR bytes it
 * returns into an InternalDittoDiff.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.dittoffi_differ_diff
import com.talveno.dittoffi.dittoffi_differ_free
import com.talveno.dittoffi.dittoffi_differ_new
import com.talveno.dittoffi.jvm.dittoffi_differ
import com.talveno.dittoffi.memScoped
import com.talveno.internal.serialization.decodeDittoDiffFromCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.kotlinx.cinterop.CPointer

class InternalDittoDiffer<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_differ>(
    initializer,
    "dittoffi_differ",
    dittoffi_differ_new()
) {

    fun diff(items: List<InternalDittoQueryResultItem<BaseError>>): InternalDittoDiff {
        // The differ pointer is used only inside the withHandle block, and decoding also finishes
        // there.
        return withHandle { pointer ->
            memScoped {
                val rawPointers = items.map { item -> item.pointer }
                // The item pointers are handed to the FFI as a dynamic array allocated in this scope.
                val callResult = dittoffi_differ_diff(pointer, rawPointers.toDynamicArrayOfPointersAllocCValue())
                // The returned bytes are consumed into a Kotlin array and then decoded as CBOR
                // with this resource's errorFactory.
                decodeDittoDiffFromCBOR(errorFactory, callResult.consumeToByteArray())
            }
        }
    }

    override fun free(pointer: CPointer<dittoffi_differ>) {
        // Releases the native differ created in the constructor.
        dittoffi_differ_free(pointer)
    }

}
