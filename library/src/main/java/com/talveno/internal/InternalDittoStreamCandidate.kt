/*
 * Wraps a native stream candidate, reading its peer key, topic and optional argument bytes, and
 * opens it into a stream. Every accessor runs inside requireActive, and doClose releases the
 * native candidate, so these calls only work while the node is active. Opening can be write-only,
 * or can take a receive callback. With a callback, a bridge hands each native inbound to the
 * caller, wrapped as a child of the new stream. Opened streams are children of this node's parent,
 * not of this node.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_Inbound
import com.talveno.dittoffi.StreamCandidate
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
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.tryCreateChild
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.readValue
import com.talveno.kotlinx.cinterop.useContents
import kotlinx.coroutines.launch

public class InternalDittoStreamCandidate<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private var candidate: CValue<StreamCandidate>,
) : InternalDittoResource.Node<BaseError>(initializer) {

    /**
     * Runs when the node closes and frees the native candidate handle.
     */
    override fun doClose() {
        dittoffi_stream_candidate_release(candidate)
    }

    fun peerKeyString(): String = requireActive {
        val peer = dittoffi_stream_candidate_peer_pubkey(candidate)
        // The key is decoded to a Kotlin string before it is deleted, so the returned value does
        // not depend on the native key.
        val peerStr = dittoffi_peer_pubkey_to_cstr(peer).decodeToString()
        dittoffi_peer_pubkey_delete(peer)
        return@requireActive peerStr
    }

    fun topic(): String = requireActive {
        return@requireActive candidate.useContents {
            // The topic is read through a pointer to the candidate's contents, which is valid only
            // inside useContents.
            val topic = dittoffi_stream_candidate_topic(ptr)
            dittoffi_topic_as_str(topic).decodeToString()
        }
    }

    fun arguments(): ByteArray? = requireActive {
        val value = dittoffi_stream_candidate_arguments(candidate)
        // Null means the candidate carries no arguments. Otherwise the bytes are copied into a
        // ByteArray and the native buffer is dropped.
        if (value != null) {
            val slice = dittoffi_bytes_as_slice(value).toByteArray()
            dittoffi_bytes_drop(value)
            return@requireActive slice
        }
        return@requireActive null
    }

    fun open(
        arguments: ByteArray? = null,
    ): InternalDittoStream<BaseError> = requireActive {
        memScoped {
            // Given arguments are copied into native bytes. Null arguments pass null to the open
            // call.
            val args = arguments?.let { dittoffi_bytes_copied_from_slice(it.toUnsignedDynamicArrayAllocCValue()) }

            candidate.useContents {
                val stream = dittoffi_stream_candidate_open_write_only(ptr, args)
                stream.useContents {
                    val tuple = this
                    // Component _0 is the success flag and _1 is the stream handle. On failure a
                    // data streams error is thrown and no child is created.
                    if (!tuple._0) {
                        throw errorFactory.createError(InternalDittoErrorReason.DataStreamsErrorReason("Failed to open stream"))
                    }
                    // The stream is created under this node's parent, so it is not owned by this
                    // candidate.
                    parent.createChild { initializer ->
                        InternalDittoStream(initializer, tuple._1.readValue())
                    }
                }
            }
        }
    }

    fun open(
        arguments: ByteArray? = null,
        onReceive: (InternalDittoInbound<BaseError>) -> Unit
    ): InternalDittoStream<BaseError> = requireActive {
        memScoped {
            val args = arguments?.let { dittoffi_bytes_copied_from_slice(it.toUnsignedDynamicArrayAllocCValue()) }

            candidate.useContents {
                val localCandidate = this

                // This is set only after the open call returns. An inbound that arrives earlier
                // finds null and is released natively.
                var streamRef: InternalDittoStream<BaseError>? = null

                // Each inbound is wrapped as a child of the stream and passed to onReceive, then
                // closed by use. If no child can be made, the inbound is released natively
                // instead.
                val bridge = RustBridge(bridgeInbound_cptr) { inbound ->
                    streamRef?.tryCreateChild { InternalDittoInbound(it, inbound) }
                        ?.use {
                            try {
                                onReceive(it)
                            } catch (e: Throwable) {
                                // Rethrow on the coroutine scope instead of across the native callback.
                                coroutineScope.launch { throw e }
                            }
                        }
                        ?: dittoffi_inbound_release(inbound)
                }

                // performRustCall supplies the context, kotlinFunction and freeFunction that box
                // this bridge as the native callback.
                bridge.performRustCall {
                    val stream = dittoffi_stream_candidate_open(
                        localCandidate.ptr,
                        BoxDynFnMut1_void_Inbound.cValue(context, kotlinFunction, freeFunction),
                        args,
                    )
                    stream.useContents {
                        val tuple = this
                        if (!tuple._0) {
                            throw errorFactory.createError(InternalDittoErrorReason.DataStreamsErrorReason("Failed to open stream"))
                        }
                        parent.createChild { initializer ->
                            InternalDittoStream(initializer, tuple._1.readValue())
                        }.also {
                            // Stores the stream so that later callbacks can attach inbound
                            // children to it.
                            streamRef = it
                        }
                    }
                }
            }
        }
    }
}
