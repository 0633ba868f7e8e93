/*
 * Lets a user-supplied handler answer incoming connection requests from the native presence layer.
 * On construction, a retained Rust bridge wraps the callback, and its vtable is installed through
 * the FFI setter. Each request is then serialized by a mutex, guarded by an activity permit,
 * wrapped as a child resource, passed to the handler and authorized with the handler's answer.
 * Closing clears the native registration unless markReplaced was called first.
 */
package com.talveno.internal

import com.talveno.dittoffi.FfiConnectionRequestHandlerVTable
import com.talveno.dittoffi.VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable
import com.talveno.dittoffi.dittoffi_presence_set_connection_request_handler
import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.withHandle
import com.talveno.internal.util.createChild
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.reinterpret

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InternalConnectionRequestHandler<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    var connectionRequestHandler: InternalDittoPresence.ConnectionRequestHandler<BaseError>?
) : InternalDittoResource.Node<BaseError>(initializer) {

    /**
     * Makes callbacks run one at a time, so concurrent native requests are handled in sequence.
     */
    private val eventLock = Mutex()

    internal var replaced = false
        private set

    init {
        // Register this handler with the FFI through a retained Rust bridge.
        val rustBridge = RustBridge(bridgeDittoffiConnectionRequestPointerToUnitCall_cptr) { ffiRequest: CPointer<dittoffi_connection_request> ->
            eventHandler(ffiRequest)
        }
        // The reference is retained before the context pointer reaches native code, so the bridge
        // stays alive after this init block returns while the FFI still holds it.
        rustBridge.arcStableReference.retain()
        rustBridge.performRustCallWithArc {
            dittoHandle.withHandle { handle ->
                val handler = VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable.cValue(
                    context.reinterpret(),
                    FfiConnectionRequestHandlerVTable.cValue(
                        releaseFunction.reinterpret(),
                        retainAndGetPointerFunction.reinterpret(),
                        kotlinFunction.reinterpret()
                    )
                )
                dittoffi_presence_set_connection_request_handler(handle, handler)
            }
        }
    }

    fun markReplaced() {
        replaced = true
    }

    override fun doClose() {
        // Once replaced, the native slot is left untouched rather than being set to null.
        if (!replaced) {
            dittoHandle.withHandle { handle ->
                dittoffi_presence_set_connection_request_handler(handle, null)
            }
        }
        connectionRequestHandler = null
    }

    private fun eventHandler(ffiRequest: CPointer<dittoffi_connection_request>) {
        // After doClose nulls the handler, later requests return without being authorized.
        val handler = connectionRequestHandler ?: return
        // Blocks the calling native thread until the handler's answer has been sent.
        runBlocking(coroutineScope.coroutineContext) {
            eventLock.withLock {
                // Requests arriving when the resource is inactive are skipped, and the permit is
                // released in finally even if the handler throws.
                if (activityPermitTracking.acquireIfActive()) {
                    try {
                        val connectionRequest = createChild { initializer ->
                            InternalDittoConnectionRequest<BaseError>(initializer, ffiRequest)
                        }
                        // use closes the request wrapper once authorize returns or throws.
                        connectionRequest.use { it.authorize(handler.handleConnectionRequest(it)) }
                    } finally {
                        activityPermitTracking.release()
                    }
                }
            }
        }
    }
}
