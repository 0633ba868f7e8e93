/*
 * Wraps a native stream candidate so Kotlin code can read its peer key, topic and arguments, or
 * turn it into an open stream. Each accessor and both open variants run inside requireActive, and
 * doClose releases the native candidate. Both open variants copy optional argument bytes into
 * native memory and call the native open function. They throw a data-streams error when the
 * returned flag is false and register the new InternalDittoStream as a child of this node's
 * parent. The callback variant also passes each inbound item through a bridge to the caller's
 * handler.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_Inbound
import com.talveno.dittoffi.StreamCandidate
import com.talveno.dittoffi.decodeToString
import com.talveno.dittoffi.dittoffi_bytes_as_slice
import com.talveno.dittoffi.dittoffi_bytes_copied_from_slice
import com.talveno.dittoffi.dittoffi_bytes_drop
import com.talveno.dittoffi.dittoffi_inbound_release
import com.talveno.dittoffi.dittoffi_peer_pubkey_delete
import com.talveno.dittoffi.dittoffi_peer_pubkey_to_cstr
import com.talveno.dittoffi.dittoffi_stream_candidate_arguments
import com.talveno.dittoffi.dittoffi_stream_candidate_open
import com.talveno.dittoffi.dittoffi_stream_candidate_open_write_only
import com.talveno.dittoffi.dittoffi_stream_candidate_peer_pubkey
import com.talveno.dittoffi.dittoffi_stream_candidate_release
import com.talveno.dittoffi.dittoffi_stream_candidate_topic
import com.talveno.dittoffi.dittoffi_topic_as_str
import com.talveno.dittoffi.memScoped
import com.talveno.dittoffi.toByteArray
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.internal.util.tryCreateChild
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.readValue
import com.talveno.kotlinx.cinterop.useContents

import kotlinx.coroutines.launch

/**
 * Owns the candidate handle until doClose; streams opened from it are registered under the parent
 * rather than under this node.
 */
internal class InternalDittoStreamCandidate<out BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDittoResource<BaseError>>,
    private var candidate: CValue<StreamCandidate>,
) : InternalDittoResource.Node<BaseError>(initializer) {
    override fun doClose() {
        dittoffi_stream_candidate_release(candidate)
    }

    fun peerKeyString(): String {
        return requireActive {
            // The pubkey pointer is deleted only after its text is decoded into a Kotlin String,
            // so the result does not depend on native memory.
            val peerKeyPtr = dittoffi_stream_candidate_peer_pubkey(candidate)
            val result = dittoffi_peer_pubkey_to_cstr(peerKeyPtr).decodeToString()
            dittoffi_peer_pubkey_delete(peerKeyPtr)
            result
        }
    }

    fun topic(): String {
        return requireActive {
            // The topic call takes a pointer, so the candidate value is placed in memory here and
            // its address is passed as ptr.
            candidate.useContents {
                val topic = dittoffi_stream_candidate_topic(ptr)
                val topicStr = dittoffi_topic_as_str(topic)
                topicStr.decodeToString()
            }
        }
    }

    fun arguments(): ByteArray? {
        return requireActive {
            // A null result means the candidate carries no arguments; otherwise the bytes are
            // copied into a ByteArray before the native buffer is dropped.
            val cArgs = dittoffi_stream_candidate_arguments(candidate)
            cArgs?.let {
                val result = dittoffi_bytes_as_slice(it).toByteArray()
                dittoffi_bytes_drop(it)
                result
            }
        }
    }

    fun open(
        arguments: ByteArray? = null,
    ): InternalDittoStream<BaseError> {
        return requireActive {
            memScoped {
                val cArgs =
                    arguments?.let {
                        // The bytes are staged in memory scoped to memScoped, then copied into a
                        // native bytes object that does not rely on that scope.
                        val cArgument = toUnsignedDynamicArrayAllocCValue(it)
                        dittoffi_bytes_copied_from_slice(cArgument)
                    }

                candidate.useContents {
                    val tuple = dittoffi_stream_candidate_open_write_only(ptr, cArgs)
                    tuple.useContents {
                        // In the returned tuple, _0 is the success flag and _1 holds the stream
                        // handle, which is read only on success.
                        if (!_0) {
                            throw errorFactory.createError(
                                InternalDittoErrorReason.DataStreamsErrorReason("Failed to open stream"),
                            )
                        }
                        parent.createChild { InternalDittoStream(it, _1.readValue()) }
                    }
                }
            }
        }
    }

    fun open(
        arguments: ByteArray? = null,
        onReceive: (InternalDittoInbound<BaseError>) -> Unit,
    ): InternalDittoStream<BaseError> {
        return requireActive {
            memScoped {
                val cArgs =
                    arguments?.let {
                        val cArgument = toUnsignedDynamicArrayAllocCValue(it)
                        dittoffi_bytes_copied_from_slice(cArgument)
                    }

                candidate.useContents {
                    val localCandidate = this
                    // Stays null until the native open call returns, so an inbound that arrives
                    // before then has nothing to attach to.
                    var coreStream: InternalDittoStream<BaseError>? = null
                    val bridge =
                        RustBridge(bridgeInbound_cptr) { inbound ->
                            val result = coreStream?.tryCreateChild { InternalDittoInbound(it, inbound) }
                            if (result != null) {
                                // use closes the inbound wrapper once the handler returns or
                                // throws.
                                result.use {
                                    try {
                                        onReceive(it)
                                    } catch (t: Throwable) {
                                        // Rethrow on the coroutine scope so the error is reported there
                                        coroutineScope.launch { throw t }
                                    }
                                }
                            } else {
                                // No live stream to attach the inbound to, so release it right away
                                dittoffi_inbound_release(inbound)
                            }
                        }

                    // The native call needs the bridge's context, kotlinFunction and freeFunction,
                    // so it runs inside performRustCall.
                    bridge.performRustCall {
                        val tuple =
                            dittoffi_stream_candidate_open(
                                localCandidate.ptr,
                                BoxDynFnMut1_void_Inbound.cValue(context, kotlinFunction, freeFunction),
                                cArgs,
                            )
                        tuple.useContents {
                            if (!_0) {
                                throw errorFactory.createError(
                                    InternalDittoErrorReason.DataStreamsErrorReason("Failed to open stream"),
                                )
                            }
                            val createdStream = parent.createChild { InternalDittoStream(it, _1.readValue()) }
                            // Publishing the stream lets the callback attach later inbound items
                            // as its children.
                            coreStream = createdStream
                            createdStream
                        }
                    }
                }
            }
        }
    }
}
