/*
 * Wraps a native sync subscription pointer as a resource node. The constructor reads the id, the
 * query string and the CBOR query arguments straight from the raw pointer and decodes the
 * arguments at once. Only the JSON form of the arguments is read lazily, through withHandle. free
 * cancels the subscription and then releases it, and equality and hashing use the bytes of the
 * native id.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeAndDecodeToString
import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_sync_subscription_cancel
import com.talveno.dittoffi.dittoffi_sync_subscription_free
import com.talveno.dittoffi.dittoffi_sync_subscription_id
import com.talveno.dittoffi.dittoffi_sync_subscription_is_cancelled
import com.talveno.dittoffi.dittoffi_sync_subscription_query_arguments_cbor
import com.talveno.dittoffi.dittoffi_sync_subscription_query_arguments_json
import com.talveno.dittoffi.dittoffi_sync_subscription_query_string
import com.talveno.dittoffi.jvm.dittoffi_sync_subscription
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeSerializableFromCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.InternalDittoResourcePermitTracking
import com.talveno.internal.util.methodNameLookup
import com.talveno.kotlinx.cinterop.CPointer

class InternalDittoSyncSubscription<BaseError: Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    rawFfiSyncSubscription: CPointer<dittoffi_sync_subscription>,
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_sync_subscription>(
    initializer = initializer,
    pointedClassName = "dittoffi_sync_subscription",
    pointer = rawFfiSyncSubscription

) {
    /**
     * Read in the constructor from the raw pointer, with no tracking. equals and hashCode rely on
     * it.
     */
    internal val id: ByteArray =
        dittoffi_sync_subscription_id(rawFfiSyncSubscription).consumeToByteArray()

    val queryString: String =
        dittoffi_sync_subscription_query_string(rawFfiSyncSubscription).consumeToKString()

    /**
     * A null result from the native call skips both the conversion and the emptiness check.
     */
    val queryArgumentsCborData: ByteArray? =
        dittoffi_sync_subscription_query_arguments_cbor(rawFfiSyncSubscription)
            ?.consumeToByteArray()
            // Empty data means there are no query arguments, so it is treated as null.
            ?.takeIf { it.isNotEmpty() }

    /**
     * Decoding runs during construction. Any failure in decoding or in requireNullableDictionary
     * therefore surfaces when the object is created.
     */
    val queryArguments: InternalDittoCborSerializable.Dictionary? =
        queryArgumentsCborData?.let { queryArgumentsCborData ->
            decodeSerializableFromCBOR(queryArgumentsCborData)
                .requireNullableDictionary(errorFactory)
        }

    /**
     * Unlike the properties above, the JSON form is fetched lazily, through withHandle.
     */
    val queryArgumentsJsonString: String? by lazy {
        withHandle(methodNameLookup) { fficPtr ->
            dittoffi_sync_subscription_query_arguments_json(fficPtr)?.consumeAndDecodeToString()
        }
    }

    /**
     * Only the Closed state skips the native call. Every other tracking state asks the native side
     * whether the subscription was cancelled.
     */
    fun isClosed(): Boolean =
        if (activityPermitTracking.state != InternalDittoResourcePermitTracking.State.Closed) {
            withHandle(methodNameLookup) { ptr ->
                dittoffi_sync_subscription_is_cancelled(ptr)
            }
        } else {
            true
        }

    /**
     * Cancel comes first because the pointer must not be used once it has been freed.
     */
    override fun free(pointer: CPointer<dittoffi_sync_subscription>) {
        dittoffi_sync_subscription_cancel(pointer)
        dittoffi_sync_subscription_free(pointer)
    }

    /**
     * Two subscriptions are equal when their id bytes match, whatever instances wrap them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InternalDittoSyncSubscription<*>) return false

        return id.contentEquals(other.id)
    }

    override fun hashCode(): Int {
        return id.contentHashCode()
    }
}
