package com.talveno.internal

import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.ditto_presence_v3
import com.talveno.dittoffi.dittoffi_presence_peer_metadata_json
import com.talveno.dittoffi.dittoffi_presence_try_set_peer_metadata_json
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.throwIfError
import com.talveno.internal.serialization.InternalDittoJsonSerializable
import com.talveno.internal.serialization.decodePeerMetadataFromJSONBytes
import com.talveno.internal.serialization.decodeValueFromJSON
import com.talveno.internal.serialization.encodePeerMetadataToJSONBytes
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.withHandle
import com.talveno.internal.util.createChild
import com.talveno.kotlinx.cinterop.useContents

import kotlinx.coroutines.flow.Flow

class InternalDittoPresence<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>
) : InternalDittoResource.Node<BaseError>(
    initializer
) {
    companion object {
        private const val TAG = "Presence"

        const val peerMetadataMaxSizeInBytes: Int = 4096
    }

    private val callbacks =
        this.createChild(::InternalPresenceCallbacks)

    interface ConnectionRequestHandler<BaseError : Throwable> {
        /**
         * Handles this Ditto's incoming connection request, by connecting, denying, or deferring
         * to a different handler.
         */
        suspend fun handleConnectionRequest(
            request: InternalDittoConnectionRequest<BaseError>
        ): InternalDittoConnectionRequestAuthorization
    }

    private var internalRequestHandler: InternalConnectionRequestHandler<BaseError>? = null

    /**
     * Every read crosses the FFI and decodes fresh JSON, so keep the result rather than reading
     * this repeatedly.
     */
    val graph: InternalDittoPresenceGraph
        get() = dittoHandle.withHandle { handle ->
            val json = ditto_presence_v3(handle).consumeToKString()
            decodeValueFromJSON(errorFactory, json, InternalDittoPresenceGraph.serializer())
        }

    /**
     * Observes changes to this Ditto's presence graph.
     */
    fun observe(): Flow<InternalDittoPresenceGraph> = callbacks.observableGraph

    /**
     * Both accessors go through peerMetadataJsonBytes, so they share its FFI path and its error
     * handling.
     */
    var peerMetadata: InternalDittoJsonSerializable.ObjectValue
        /**
         * Decoded peer metadata for this Ditto instance.
         */
        get() = decodePeerMetadataFromJSONBytes(errorFactory, peerMetadataJsonBytes)

        /**
         * Sets the peer metadata for this Ditto instance.
         */
        set(metadata) {
            peerMetadataJsonBytes = encodePeerMetadataToJSONBytes(errorFactory, metadata)
        }

    /**
     * JSON bytes of the peer metadata for this Ditto instance.
     */
    var peerMetadataJsonBytes: ByteArray
        get() {
            val json = dittoHandle.withHandle { handle -> dittoffi_presence_peer_metadata_json(handle) }
            // Turns the buffer returned by the FFI into a Kotlin byte array; this happens after
            // the handle block returns.
            return json.consumeToByteArray()
        }
        set(bytes) {
            dittoHandle.withHandle { handle ->
                memScoped {
                    val result = dittoffi_presence_try_set_peer_metadata_json(
                        handle,
                        toUnsignedDynamicArrayAllocCValue(bytes)
                    )
                    // A rejected value is thrown here, so the setter either applies the bytes or
                    // fails.
                    result.useContents { error.throwIfError(errorFactory) }
                }
            }
        }

    /**
     * Gets the connection request handler for this Ditto instance or assigns one. When assigning a
     * non-null handler, you are responsible for containing the given handler's lifecycle: by
     * setting this to a null handler or another handler, or else the given handler leaks.
     */
    var connectionRequestHandler: ConnectionRequestHandler<BaseError>?
        get() = internalRequestHandler?.connectionRequestHandler
        set(newValue) {
            // The new handler is created before the old one is marked replaced and closed. A null
            // value is still wrapped in a new handler.
            val oldValue = internalRequestHandler
            internalRequestHandler = createChild { InternalConnectionRequestHandler(it, newValue) }
            oldValue?.markReplaced()
            oldValue?.close()
        }
}
