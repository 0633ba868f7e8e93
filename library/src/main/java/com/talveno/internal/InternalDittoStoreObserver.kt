/*
 * Wraps a native store observer pointer as a resource node, exposing its id, query string and
 * query arguments as lazily computed values that are each read through the handle once and then
 * cached. Closing first runs the supplied onClose callback and then cancels the native observer,
 * while free releases the pointer itself. Equality and hashing both use the observer's id bytes.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeAndDecodeToString
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_store_observer_cancel
import com.talveno.dittoffi.dittoffi_store_observer_free
import com.talveno.dittoffi.dittoffi_store_observer_id
import com.talveno.dittoffi.dittoffi_store_observer_is_cancelled
import com.talveno.dittoffi.dittoffi_store_observer_query_arguments_cbor
import com.talveno.dittoffi.dittoffi_store_observer_query_arguments_json
import com.talveno.dittoffi.dittoffi_store_observer_query_string
import com.talveno.dittoffi.jvm.dittoffi_store_observer
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeSerializableFromCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.InternalDittoResourcePermitTracking
import com.talveno.internal.util.methodNameLookup
import com.talveno.kotlinx.cinterop.CPointer

class InternalDittoStoreObserver<BaseError: Throwable> internal constructor(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    rawFfiStoreObserver: CPointer<dittoffi_store_observer>,
    private val onClose: () -> Unit,
): InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_store_observer>(
    initializer = initializer,
    pointedClassName = "dittoffi_store_observer",
    pointer = rawFfiStoreObserver,
) {
    /**
     * Read on first use by equals or hashCode, so comparing observers touches the native handle
     * once per instance.
     */
    private val id: ByteArray by lazy {
        withHandle(methodNameLookup) { dittoffi_store_observer_id(it) }
            .consumeToByteArray()
    }

    val queryString: String by lazy {
        withHandle(methodNameLookup) { dittoffi_store_observer_query_string(it) }
            .consumeToKString()
    }

    /**
     * Decoded from the CBOR bytes below rather than the JSON form, and null whenever the native
     * call returned no CBOR data.
     */
    val queryArguments: InternalDittoCborSerializable.Dictionary? by lazy {
        queryArgumentsCborData?.let {
            decodeSerializableFromCBOR(it)
            .requireNullableDictionary(errorFactory)
        }
    }

    val queryArgumentsCborData: ByteArray? by lazy {
        withHandle(methodNameLookup) {
            dittoffi_store_observer_query_arguments_cbor(it)
        }?.consumeToByteArray()
    }

    val queryArgumentsJsonString: String? by lazy {
        withHandle(methodNameLookup) {
            dittoffi_store_observer_query_arguments_json(it)
        }?.consumeAndDecodeToString()
    }

    val isClosed: Boolean
        get() {
            // The native cancelled flag is only consulted while permit tracking is before Stopped;
            // from Stopped onward the observer reports closed without a native call.
            if (activityPermitTracking.state < InternalDittoResourcePermitTracking.State.Stopped) {
                // An unavailable handle counts as closed.
                val isCancelled = tryWithHandle { dittoffi_store_observer_is_cancelled(it) }
                // Only an explicit false keeps the observer open, so both true and a null result
                // fall through to closed.
                if (isCancelled == false) return false
            }

            return true
        }

    override fun free(pointer: CPointer<dittoffi_store_observer>) {
        dittoffi_store_observer_free(pointer)
    }

    override fun beforeClose() {
        // The finally block runs the native cancel even when onClose throws, and that exception
        // still propagates afterwards.
        try {
            onClose()
        } finally {
            withHandle(methodNameLookup) { dittoffi_store_observer_cancel(it) }
        }
    }

    /**
     * Two distinct wrapper instances are equal when their id bytes match, which keeps this
     * consistent with contentHashCode below.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is InternalDittoStoreObserver<*>) {
            id.contentEquals(other.id)
        } else {
            false
        }
    }

    override fun hashCode(): Int = id.contentHashCode()
}
