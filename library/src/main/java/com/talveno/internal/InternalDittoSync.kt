/*
 * Wraps native sync calls for a parent InternalDitto: it starts and stops sync, reports whether
 * sync is active, and lists and registers subscriptions. Every native call goes through
 * dittoHandle's withHandle or tryWithHandle. Subscription wrappers are created with createChild,
 * so they appear in childResources and can be reused by later reads. start sets the device name
 * and submits status before it tries to start sync, and stop stops sync, notifies the platform and
 * then shuts status down.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.ditto_set_device_name
import com.talveno.dittoffi.dittoffi_ditto_is_sync_active
import com.talveno.dittoffi.dittoffi_ditto_stop_sync
import com.talveno.dittoffi.dittoffi_ditto_try_start_sync
import com.talveno.dittoffi.dittoffi_error_code
import com.talveno.dittoffi.dittoffi_error_free
import com.talveno.dittoffi.dittoffi_sync_register_subscription_throws
import com.talveno.dittoffi.dittoffi_sync_subscription_free
import com.talveno.dittoffi.dittoffi_sync_subscription_id
import com.talveno.dittoffi.dittoffi_sync_subscriptions
import com.talveno.dittoffi.dittoffi_sync_subscriptions_free_sparse
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.createUnknownError
import com.talveno.internal.error.throwIfError
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.encodeSerializableToCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.tryWithHandle
import com.talveno.internal.util.withHandle
import com.talveno.internal.util.createChild
import com.talveno.kotlinx.cinterop.get
import com.talveno.kotlinx.cinterop.useContents

/**
 * Starts and stops sync for a Ditto instance and manages its sync subscriptions.
 */
public class InternalDittoSync<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDitto<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer) {
    /**
     * Parent InternalDitto, used for the device name, status and platform callbacks.
     */
    private val ditto = initializer.parent

    /**
     * Closing this node runs stop, so the platform callback and status shutdown happen as part of
     * close.
     */
    override fun doClose() {
        stop()
    }

    /**
     * Reports false when tryWithHandle yields null instead of a result.
     */
    val isActive: Boolean
        get() = dittoHandle.tryWithHandle { dittoHandle ->
            dittoffi_ditto_is_sync_active(dittoHandle)
        } ?: false

    /**
     * Ids are keyed as List<Byte> because ByteArray equality is by identity, so two arrays with
     * the same bytes would never match as map keys.
     */
    val subscriptions: Set<InternalDittoSyncSubscription<BaseError>>
        get() = dittoHandle.withHandle { dittoHandle ->
            val existingSubsById =
                childResources
                    .filterIsInstance<InternalDittoSyncSubscription<BaseError>>()
                    .associateBy { subscription -> subscription.id.toList() }
            // The native array is freed sparsely in the finally block. Each element is either
            // freed below or handed to a new child wrapper that keeps it.
            val subscriptions = dittoffi_sync_subscriptions(dittoHandle)
            val result = mutableSetOf<InternalDittoSyncSubscription<BaseError>>()
            try {
                subscriptions.useContents {
                    for (i in 0 until size) {
                        // A null entry throws, and the finally block still frees the array.
                        val subscription =
                            array[i] ?: throw NullPointerException("Non-optional pointer is not expected to be null.")
                        val id =
                            dittoffi_sync_subscription_id(subscription)
                                .consumeToByteArray()
                                .toList()
                        // A match means a wrapper already holds this subscription. For example,
                        // reading twice with one subscription returns the same object both times,
                        // and the second native pointer is freed.
                        val existingSubscription = existingSubsById[id]
                        if (existingSubscription != null) {
                            dittoffi_sync_subscription_free(subscription)
                            result.add(existingSubscription)
                        } else {
                            // The new child wrapper takes over the pointer, so it is not freed
                            // here.
                            result.add(
                                createChild {
                                    InternalDittoSyncSubscription(
                                        it,
                                        subscription,
                                    )
                                },
                            )
                        }
                    }
                }
                result
            } finally {
                dittoffi_sync_subscriptions_free_sparse(subscriptions)
            }
        }

    fun start() {
        dittoHandle.tryWithHandle { dittoHandle ->
            ditto.deviceName =
                ditto_set_device_name(dittoHandle, ditto.deviceName).consumeToKString()
            ditto.status.submit(dittoHandle)

            dittoffi_ditto_try_start_sync(dittoHandle).useContents {
                error?.let { error ->
                    val ffiErrorCode = dittoffi_error_code(error)
                    // A not-activated error is freed here and replaced by a dedicated activation
                    // error. All other errors reach throwIfError below.
                    if (ffiErrorCode == dittoffi_error_code.ActivationNotActivated) {
                        dittoffi_error_free(error)
                        val errMsg =
                            "Sync could not be started because Ditto has not yet been activated. This can be achieved with a successful call to `setOfflineOnlyLicenseToken`. If you need to obtain a license token then please visit https://portal.example."
                        InternalDittoLog.e(TAG, errMsg)
                        throw errorFactory.createError(
                            InternalDittoErrorReason.ActivationErrorReason.NotActivatedError(errMsg),
                        )
                    }
                    error.throwIfError(errorFactory)
                }
            }
            // The platform is notified only after the start attempt raised no error.
            ditto.platformImplementation.onSyncStarted()
        }
    }

    fun stop() {
        dittoHandle.tryWithHandle { dittoHandle ->
            dittoffi_ditto_stop_sync(dittoHandle)
            ditto.platformImplementation.onSyncStopped()
            ditto.status.shutdown(dittoHandle)
        }
    }

    @JvmOverloads
    fun registerSubscription(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
    ): InternalDittoSyncSubscription<BaseError> {
        // Arguments are encoded to CBOR before the handle is taken, and null arguments pass null
        // to the native call.
        val cborArguments = arguments?.let { encodeSerializableToCBOR(it) }
        val result =
            dittoHandle.withHandle {
                // Temporary native allocations made for the call arguments last only for this
                // call.
                memScoped {
                    dittoffi_sync_register_subscription_throws(
                        it,
                        query,
                        cborArguments?.let { cbor -> toUnsignedDynamicArrayAllocCValue(cbor) },
                    )
                }
            }
        return result.useContents {
            // The error is checked first, and if there is none, a null success pointer becomes an
            // unknown error.
            error.throwIfError(errorFactory)
            val subscriptionPointer =
                success
                    ?: throw errorFactory.createUnknownError("Expected a non-null subscription pointer when error is null!")
            // Registering the subscription as a child lets later reads of subscriptions reuse this
            // wrapper by id.
            createChild { InternalDittoSyncSubscription(it, subscriptionPointer) }
        }
    }

    companion object {
        /**
         * Log tag used when start fails because activation is missing.
         */
        const val TAG = "DittoSync"
    }
}
