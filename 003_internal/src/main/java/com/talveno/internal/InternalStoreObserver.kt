/*
 * Registers a live query observer with the native store, starts it, and passes each change to a
 * handler supplied by the caller. Construction registers a bridged callback, checks the returned
 * identifier, prepares a signal function, then starts the query, throwing if any step fails.
 * Native callbacks arrive through the bridge and become child query results in the resource tree.
 * Each result goes to the handler with the signal function, so the caller can ask for the next
 * delivery. Every native call obtains the Ditto handle and releases it in a finally block; closing
 * stops the query by its identifier.
 */
package com.talveno.internal

import com.talveno.dittoffi.ChangeHandlerWithQueryResult
import com.talveno.dittoffi.LiveQueryAvailability
import com.talveno.dittoffi.ditto_live_query_signal_available_next
import com.talveno.dittoffi.ditto_live_query_start
import com.talveno.dittoffi.ditto_live_query_stop
import com.talveno.dittoffi.dittoffi_try_experimental_register_change_observer_str
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.throwIfError
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.internal.util.methodNameLookup
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.useContents

internal class InternalStoreObserver<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    query: String,
    queryArgs: ByteArray?,
    availability: LiveQueryAvailability,
    private val eventHandler: (InternalDittoQueryResult<BaseError>, () -> Unit) -> Unit,
) : InternalDittoResource.Node<BaseError>(initializer) {

    companion object {
        private const val TAG = "InternalStoreObserver"
    }

    private var id: Int

    private val signalNext: () -> Unit

    init {
        // Holds -1, the invalid identifier checked below, until registration returns a value.
        id = -1
        val registerResultBridge = RustBridge(
            bridgeChangeHandlerWithQueryResultToUnitCall_cptr,
            { queryResultHolder ->
                queryResultHolder.useContents {
                    // Inside useContents, this is the change holder, so the call resolves to the
                    // one-argument member function, not the two-argument constructor handler.
                    eventHandler(this)
                }
            }
        )

        val registerResult = dittoHandle.obtainHandle(methodNameLookup).let { handle ->
            try {
                registerResultBridge.performRustCallWithArc {
                    memScoped {
                        dittoffi_try_experimental_register_change_observer_str(
                            handle,
                            query,
                            if (queryArgs != null) toUnsignedDynamicArrayAllocCValue(queryArgs) else null,
                            availability,
                            this@performRustCallWithArc.context,
                            this@performRustCallWithArc.retainFunction,
                            this@performRustCallWithArc.releaseFunction,
                            this@performRustCallWithArc.kotlinFunction
                        )
                    }
                }
            } finally {
                dittoHandle.releaseHandle(handle)
            }
        }.useContents {
            // A reported error is thrown here; otherwise success carries the native query
            // identifier as a Long.
            throwIfError(error, errorFactory)
            success
        }

        // Narrowed to Int for the log, the -1 check and doClose; signalNext and the start call
        // keep the Long value.
        id = registerResult.toInt()

        InternalDittoLog.d(
            TAG,
            "Store observer with query $query has identifier $id"
        )

        // The check runs after logging, so a -1 identifier is still logged before the exception is
        // thrown.
        if (id == -1) {
            throw errorFactory
                .createError(
                    InternalDittoErrorReason.StoreErrorReason
                        .InvalidLiveQueryId(id)
                )
        }

        // Uses tryObtainHandle, so when no handle is available the signal is skipped rather than
        // throwing.
        signalNext = {
            dittoHandle.tryObtainHandle()?.let { handle ->
                try {
                    ditto_live_query_signal_available_next(handle, registerResult)
                } finally {
                    dittoHandle.releaseHandle(handle)
                }
            }
        }

        dittoHandle.obtainHandle(methodNameLookup).let { handle ->
            try {
                // A nonzero start code is thrown as a store backend error; finally still releases
                // the handle.
                wrapLMDB(
                    errorFactory = errorFactory,
                    fn = { startLiveQuery(handle, registerResult) }
                )
            } finally {
                dittoHandle.releaseHandle(handle)
            }
        }
    }

    fun startLiveQuery(dittoHandle: CPointer<CDitto>, id: Long): Int {
        return ditto_live_query_start(dittoHandle, id)
    }

    private fun eventHandler(queryResultHolder: ChangeHandlerWithQueryResult) {
        // When this yields null, no query result is built and the handler is not called.
        runIfNotStopped {
            root.createChild {
                InternalDittoQueryResult(
                    it,
                    queryResultHolder.query_result
                )
            }
        }?.let { queryResult ->
            eventHandler(queryResult, signalNext)
        }
    }

    /**
     * Stops the native query using the narrowed Int id; the handle is released even if stopping
     * throws.
     */
    override fun doClose() {
        dittoHandle.obtainHandle(methodNameLookup).let { handle ->
            try {
                ditto_live_query_stop(handle, id)
            } finally {
                dittoHandle.releaseHandle(handle)
            }
        }
    }
}
