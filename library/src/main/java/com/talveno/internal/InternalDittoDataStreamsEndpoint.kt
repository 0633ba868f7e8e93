/*
 * Wraps a native data-streams endpoint as a closable resource node and opens streams on it in two
 * ways: binding a topic so that incoming stream candidates reach a callback, and connecting to a
 * peer on a topic as a suspending call. Both paths wrap a Kotlin lambda in a RustBridge, pass its
 * context and function pointers into a native call, and turn each native result into a child
 * resource made through createChild. Native failures come back as result values whose error text
 * is decoded and rethrown through errorFactory as a DataStreamsErrorReason. Closing the node
 * releases the native endpoint.
 */
package com.talveno.internal

import com.talveno.dittoffi.ArcDynFn1_void_StreamCandidate
import com.talveno.dittoffi.BoxDynFnMut1_void_ConnectionResult_Layout
import com.talveno.dittoffi.ConnectionResult_Layout
import com.talveno.dittoffi.Endpoint
import com.talveno.dittoffi.StreamCandidate
import com.talveno.dittoffi.dittoffi_bind_result_is_ok
import com.talveno.dittoffi.dittoffi_bind_result_to_cstr
import com.talveno.dittoffi.dittoffi_bind_result_unwrap
import com.talveno.dittoffi.dittoffi_bytes_copied_from_slice
import com.talveno.dittoffi.dittoffi_connection_handle_cancel
import com.talveno.dittoffi.dittoffi_connection_result_is_ok
import com.talveno.dittoffi.dittoffi_connection_result_to_cstr
import com.talveno.dittoffi.dittoffi_connection_result_unwrap
import com.talveno.dittoffi.dittoffi_endpoint_bind_topic
import com.talveno.dittoffi.dittoffi_endpoint_connect
import com.talveno.dittoffi.dittoffi_endpoint_release
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.decodeToStringFromUByte
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.reinterpret
import com.talveno.kotlinx.cinterop.useContents

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.launch

/**
 * The node owns ffiEndpoint and releases it in doClose, so the endpoint must not be used after the
 * node is closed; both public methods check requireActive before they touch it.
 */
class InternalDittoDataStreamsEndpoint<BaseError: Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private val ffiEndpoint: CValue<Endpoint>,
) : InternalDittoResource.Node<BaseError>(initializer) {

    override fun doClose() {
        dittoffi_endpoint_release(ffiEndpoint)
    }

    /**
     * Returns an acceptor that receives the bridge, which keeps the callback reachable from
     * Kotlin. Any exception thrown while binding, including the native error text, is rethrown as
     * a DataStreamsErrorReason prefixed with "Failed to bind topic:".
     */
    fun bindTopic(
        topic: String,
        reliability: InternalDittoReliability = InternalDittoReliability.Reliable,
        onNewCandidate: (InternalDittoStreamCandidate<BaseError>) -> Unit
    ): InternalDittoAcceptor<BaseError> = requireActive {
        ffiEndpoint.useContents {
            // The receiver is captured here because inside memScoped `this` refers to the memory
            // scope, not to the endpoint struct whose ptr is passed to native code.
            val localEndpoint = this
            try {
                // Set up the callback bridge
                val bridge = RustBridge(
                    bridgeCandidate_cptr,
                ) { candidate: CValue<StreamCandidate> ->
                    val internalCandidate = createChild {
                        // Native code hands over each candidate as a raw value, and each one is
                        // wrapped as its own child resource before the callback sees it.
                        InternalDittoStreamCandidate(it, candidate)
                    }
                    try {
                        onNewCandidate(internalCandidate)
                    } catch (error: Throwable) {
                        // A candidate whose handler threw is closed here so it does not stay open
                        // with no handler. The error is then thrown inside a launched coroutine,
                        // which keeps it from unwinding back into the native caller.
                        internalCandidate.close()
                        // Surface the callback's failure on the resource's coroutine scope
                        coroutineScope.launch {
                            throw error
                        }
                    }
                }
                // The extra reference taken here belongs to native code, which receives the
                // release and retain functions with it and manages its own copies of the closure.
                val context = bridge.arcStableReference.retain().asCPointer()

                // Invoke Rust function
                memScoped {
                    val acceptor = dittoffi_endpoint_bind_topic(
                        localEndpoint.ptr,
                        topic.encodeToByteArray().toUnsignedDynamicArrayAllocCValue(),
                        reliability.toFfiReliability(),
                        ArcDynFn1_void_StreamCandidate.cValue(
                            context,
                            bridgeCandidate_cptr,
                            ArcStableReference.StableReferenceUsageScope.release.reinterpret(),
                            ArcStableReference.StableReferenceUsageScope.retain.reinterpret(),
                        ),
                    )
                    // The result must be checked before it is unwrapped. On failure the decoded
                    // text is thrown as a plain Exception and wrapped by the catch below.
                    if (!dittoffi_bind_result_is_ok(acceptor)) {
                        val cstr = dittoffi_bind_result_to_cstr(acceptor).decodeToStringFromUByte()
                        throw Exception(cstr)
                    }
                    createChild {
                        InternalDittoAcceptor(it, dittoffi_bind_result_unwrap(acceptor), bridge)
                    }
                }
            } catch (e: Exception) {
                throw errorFactory.createError(
                    InternalDittoErrorReason.DataStreamsErrorReason("Failed to bind topic: ${e.message}")
                )
            }
        }
    }

    /**
     * Suspends until native code reports the connection result through the bridge callback.
     */
    suspend fun connect(
        peer: String,
        topic: String,
        requestCompression: Boolean = false,
        reliability: InternalDittoReliability = InternalDittoReliability.Reliable,
        timeoutMs: Long = 0L,
        arguments: ByteArray? = null,
    ): InternalDittoStreamCandidate<BaseError> {
        return ffiEndpoint.useContents {
            val localEndpoint = this
            try {
                // Because requireActive runs inside the suspend block, a closed endpoint fails the
                // call before any native work starts.
                suspendCancellableCoroutine<InternalDittoStreamCandidate<BaseError>> { cont ->
                    requireActive {
                        val bridge = RustBridge(
                            bridgeConnectionResult_cptr,
                        ) { result: CValue<ConnectionResult_Layout> ->
                            if (dittoffi_connection_result_is_ok(result)) {
                                // Only an ok result is unwrapped. The candidate becomes a child
                                // resource and resumes the caller, and an error result resumes it
                                // with the decoded native message instead.
                                val candidate = dittoffi_connection_result_unwrap(result)
                                val internalConnection = createChild {
                                    InternalDittoStreamCandidate(it, candidate)
                                }
                                cont.resume(internalConnection)
                            } else {
                                val cstr = dittoffi_connection_result_to_cstr(result)
                                    .decodeToStringFromUByte()
                                cont.resumeWithException(
                                    errorFactory.createError(InternalDittoErrorReason.DataStreamsErrorReason(cstr))
                                )
                            }
                        }
                        bridge.performRustCall {
                            memScoped {
                                val args = if (arguments != null) {
                                    val bytes = arguments.toUnsignedDynamicArrayAllocCValue()
                                    // The caller's bytes are copied into a native-owned buffer; a
                                    // null arguments value passes null, meaning no arguments.
                                    dittoffi_bytes_copied_from_slice(bytes)
                                } else null
                                // timeoutMs.toUInt() keeps only the low 32 bits, so 0L stays 0u
                                // while -1L becomes 4294967295u.
                                val connectionHandle = dittoffi_endpoint_connect(
                                    localEndpoint.ptr,
                                    peer.encodeToByteArray().toUnsignedDynamicArrayAllocCValue(),
                                    topic.encodeToByteArray().toUnsignedDynamicArrayAllocCValue(),
                                    reliability.toFfiReliability(),
                                    requestCompression,
                                    timeoutMs.toUInt(),
                                    args,
                                    BoxDynFnMut1_void_ConnectionResult_Layout
                                        .cValue(
                                            this@performRustCall.context,
                                            this@performRustCall.kotlinFunction,
                                            this@performRustCall.freeFunction
                                        )
                                )
                                // Cancelling the waiting coroutine cancels the native connection
                                // attempt through the handle that the connect call returned.
                                cont.invokeOnCancellation {
                                    connectionHandle.useContents {
                                        dittoffi_connection_handle_cancel(ptr)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown unchanged so that it is not wrapped as a data-streams
                // error. This catch must come before the Exception catch, because
                // CancellationException is an Exception subclass.
                throw e
            } catch (e: Exception) {
                throw errorFactory.createError(
                    InternalDittoErrorReason.DataStreamsErrorReason("Failed to connect stream: ${e.message}")
                )
            }
        }
    }

}
