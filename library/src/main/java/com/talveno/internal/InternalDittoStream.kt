/*
 * Wraps a native stream handle as a closable resource node, and every public method runs its
 * native calls inside requireActive on the held stream value. Sends produce child send-operation
 * resources, while the peer key and topic come back as decoded Kotlin strings. closed and
 * closeSync both suspend until a native on-close callback, bridged through RustBridge, resumes the
 * coroutine with the converted stream status.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_StreamStatus
import com.talveno.dittoffi.Stream
import com.talveno.dittoffi.StreamStatus
import com.talveno.dittoffi.decodeToString
import com.talveno.dittoffi.dittoffi_peer_pubkey_delete
import com.talveno.dittoffi.dittoffi_peer_pubkey_to_cstr
import com.talveno.dittoffi.dittoffi_stream_add_on_close
import com.talveno.dittoffi.dittoffi_stream_max_send_size
import com.talveno.dittoffi.dittoffi_stream_peer_pubkey
import com.talveno.dittoffi.dittoffi_stream_release
import com.talveno.dittoffi.dittoffi_stream_send_slice
import com.talveno.dittoffi.dittoffi_stream_topic
import com.talveno.dittoffi.dittoffi_topic_as_str
import com.talveno.dittoffi.memScoped
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CValue
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

public class InternalDittoStream<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private var ffiStream: CValue<Stream>
) : InternalDittoResource.Node<BaseError>(initializer) {

    /**
     * Runs when this resource node closes and hands the stream handle back to the native library.
     */
    override fun doClose() {
        dittoffi_stream_release(ffiStream)
    }

    fun send(payload: ByteArray): InternalDittoSendOperation<BaseError> =
        requireActive {
            // The payload is copied into a native dynamic array inside this scope and passed to
            // the native send call.
            memScoped {
                // Allocates
                val dynamicArrayCValue = toUnsignedDynamicArrayAllocCValue(payload)

                val operation = dittoffi_stream_send_slice(
                    ffiStream.ptr,
                    dynamicArrayCValue
                )

                // The native operation handle is wrapped as a child resource created from this
                // node rather than returned directly.
                createChild { InternalDittoSendOperation(it, operation) }
            }
        }

    fun peerKeyString(): String =
        requireActive {
            val peer = dittoffi_stream_peer_pubkey(ffiStream)
            // The string is decoded before the key is deleted, because the C string is produced
            // from that key.
            val peerStr = dittoffi_peer_pubkey_to_cstr(peer).decodeToString()

            dittoffi_peer_pubkey_delete(peer)

            peerStr
        }

    fun topic(): String =
        requireActive {
            val topic = dittoffi_stream_topic(ffiStream)
            // Reads the stream's topic through the native library and decodes it into a Kotlin
            // String.
            dittoffi_topic_as_str(topic).decodeToString()
        }

    fun maxSendSize(): Long {
        return requireActive {
            // The size limit is read from the native stream each time this method is called.
            dittoffi_stream_max_send_size(ffiStream)
        }
    }

    suspend fun closed(): InternalDittoStreamStatus =
        suspendCoroutine { coroutine ->
            requireActive {
                // The callback converts the native status and resumes the suspended coroutine with
                // it; the bridge's context, function and free function are boxed so the native
                // side can call and free it.
                RustBridge(bridgeStreamStatus_cptr) { status: StreamStatus ->
                    coroutine.resume(InternalDittoStreamStatus.fromFfiStreamStatus(status))
                }.performRustCall {
                    dittoffi_stream_add_on_close(
                        ffiStream,
                        BoxDynFnMut1_void_StreamStatus.cValue(
                            context,
                            kotlinFunction,
                            freeFunction
                        )
                    )
                }
            }
        }

    // Registers the close callback, then closes the stream and waits for its final status.
    suspend fun closeSync(): InternalDittoStreamStatus =
        suspendCoroutine { coroutine ->
            requireActive {
                RustBridge(bridgeStreamStatus_cptr) { status: StreamStatus ->
                    coroutine.resume(InternalDittoStreamStatus.fromFfiStreamStatus(status))
                }.performRustCall {
                    dittoffi_stream_add_on_close(
                        ffiStream,
                        BoxDynFnMut1_void_StreamStatus.cValue(
                            context,
                            kotlinFunction,
                            freeFunction
                        )
                    )
                }
            }
            // Called outside requireActive once registration has returned, so the callback is
            // already attached when this close produces the stream's final status.
            close()
        }
}
