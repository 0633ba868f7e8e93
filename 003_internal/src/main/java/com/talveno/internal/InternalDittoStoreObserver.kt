/*
 * Wraps a native store observer pointer as a resource node and reads its id, query string and
 * query arguments on first use, each read going through tracked pointer access. Closing runs in
 * two steps: beforeClose calls the owner's onClose callback and then cancels the observer
 * natively, and free later releases the native memory. Two instances are equal when their native
 * ids have the same bytes.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeAndDecodeToString
import com.talveno.dittoffi.consumeToByteArray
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
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.InternalDittoResourcePermitTracking
import com.talveno.internal.util.methodNameLookup
import com.talveno.kotlinx.cinterop.CPointer

internal class InternalDittoStoreObserver<BaseError: Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDittoResource<BaseError>>,
    rawFfiStoreObserver: CPointer<dittoffi_store_observer>,
    private val onClose: () -> Unit,
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_store_observer>(
    initializer = initializer,
    rawTypeName = "dittoffi_store_observer",
    rawCPointer = rawFfiStoreObserver
) {
    /**
     * The id is read once and cached. equals and hashCode depend on it, so it is fetched the first
     * time either one runs.
     */
    private val id: ByteArray by lazy {
        pointerWithTracking(methodNameLookup) { dittoffi_store_observer_id(it).consumeToByteArray() }
    }

    val queryString: String by lazy {
        pointerWithTracking(methodNameLookup) { dittoffi_store_observer_query_string(it).consumeToKString() }
    }

    /**
     * Decodes the cached CBOR bytes and gives null when the native side returned no CBOR.
     * requireNullableDictionary, given errorFactory, decides what happens when the decoded value
     * is not a dictionary.
     */
    val queryArguments: InternalDittoCborSerializable.Dictionary? by lazy {
        queryArgumentsCborData?.let { argumentsCborData ->
            SerializationHelpers
                .decodeSerializableFromCBOR(argumentsCborData)
                .requireNullableDictionary(errorFactory)
        }
    }

    val queryArgumentsCborData: ByteArray? by lazy {
        pointerWithTracking(methodNameLookup) { fficPtr ->
            dittoffi_store_observer_query_arguments_cbor(fficPtr)?.consumeToByteArray()
        }
    }

    val queryArgumentsJsonString: String? by lazy {
        pointerWithTracking(methodNameLookup) { fficPtr ->
            dittoffi_store_observer_query_arguments_json(fficPtr)?.consumeAndDecodeToString()
        }
    }

    /**
     * The native cancelled flag is asked for only while the tracking state is below Stopped. A
     * null result from pointerDataWithTracking counts as closed, and so does any state at or past
     * Stopped.
     */
    fun isClosed(): Boolean =
        if (activityPermitTracking.state < InternalDittoResourcePermitTracking.State.Stopped) {
            pointerDataWithTracking {
                dittoffi_store_observer_is_cancelled(it)
            } ?: true
        } else {
            true
        }

    /**
     * The finally block makes sure the native cancel still runs when the onClose callback throws.
     */
    override fun beforeClose() {
        try {
            onClose()
        } finally {
            pointerWithTracking(methodNameLookup) { ptr ->
                dittoffi_store_observer_cancel(ptr)
            }
        }
    }

    /**
     * Only releases the memory here. Cancellation has already happened in beforeClose.
     */
    override fun free(pointer: CPointer<dittoffi_store_observer>) {
        dittoffi_store_observer_free(pointer)
    }

    /**
     * Equality compares id contents, so two wrappers around the same native observer compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InternalDittoStoreObserver<*>) return false

        return id.contentEquals(other.id)
    }

    override fun hashCode(): Int {
        return id.contentHashCode()
    }
}
