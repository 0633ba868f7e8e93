package com.talveno.internal

import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_connection_request_authorize
import com.talveno.dittoffi.dittoffi_connection_request_connection_type
import com.talveno.dittoffi.dittoffi_connection_request_free
import com.talveno.dittoffi.dittoffi_connection_request_identity_service_metadata_json
import com.talveno.dittoffi.dittoffi_connection_request_peer_key_string
import com.talveno.dittoffi.dittoffi_connection_request_peer_metadata_json
import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.dittoffi.toByteArray
import com.talveno.internal.serialization.InternalDittoJsonSerializable
import com.talveno.internal.serialization.decodeIdentityServiceMetadataFromJSONBytes
import com.talveno.internal.serialization.decodePeerMetadataFromJSONBytes
import com.talveno.internal.util.InternalDittoResource
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Represents a new incoming connection request.
 */
class InternalDittoConnectionRequest<BaseError: Throwable> internal constructor(
    initializer: InternalDittoResource.Initializer<InternalDittoResource<BaseError>>,
    ffiConnectionRequest: CPointer<dittoffi_connection_request>
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_connection_request>(
    initializer,
    "dittoffi_connection_request",
    ffiConnectionRequest
) {
    /**
     * Releases the native connection request; the pointer must not be passed to any FFI call after
     * this.
     */
    override fun free(pointer: CPointer<dittoffi_connection_request>) {
        dittoffi_connection_request_free(pointer)
    }

    /**
     * Returns a unique string (peer) ID of the connecting peer.
     */
    val peerKey: String
        get() = withHandle {
            // The native string is converted only after withHandle returns, so the conversion runs
            // outside the handle scope.
            dittoffi_connection_request_peer_key_string(it)
        }.consumeToKString()

    /**
     * Returns the peer metadata of the connecting peer.
     */
    val peerMetadata: InternalDittoJsonSerializable.ObjectValue
        get() {
            // Nothing is cached: every read fetches fresh bytes over FFI and decodes them again.
            // Decoding failures are reported through errorFactory.
            return decodePeerMetadataFromJSONBytes(
                this@InternalDittoConnectionRequest.errorFactory,
                peerMetadataJsonBytes
            )
        }

    /**
     * Return the raw peer metadata JSON string
     */
    val peerMetadataJsonString: String
        get() {
            // decodeToString replaces malformed UTF-8 with replacement characters instead of
            // throwing.
            return peerMetadataJsonBytes.decodeToString()
        }

    /**
     * Shared source for both the decoded metadata and the raw string getter.
     */
    internal val peerMetadataJsonBytes: ByteArray
        get() = withHandle {
            dittoffi_connection_request_peer_metadata_json(it)
        }.toByteArray()

    /**
     * Returns the identity service metadata of the connecting peer.
     */
    val identityServiceMetadata: InternalDittoJsonSerializable.ObjectValue
        get() {
            return decodeIdentityServiceMetadataFromJSONBytes(
                this@InternalDittoConnectionRequest.errorFactory,
                identityServiceMetadataJsonBytes
            )
        }

    /**
     * Return the raw identity service metadata JSON string
     */
    val identityServiceMetadataJsonString: String
        get() {
            return identityServiceMetadataJsonBytes.decodeToString()
        }

    internal val identityServiceMetadataJsonBytes: ByteArray
        get() = withHandle {
            dittoffi_connection_request_identity_service_metadata_json(it)
        }.toByteArray()

    /**
     * Returns the type of this connection request.
     */
    val connectionType: InternalDittoConnectionType
        get() = withHandle {
            // An unknown native value raises a fatal error instead of mapping to a default type.
            dittoffi_connection_request_connection_type(it)
        }.fromFfi(this@InternalDittoConnectionRequest.errorFactory)

    /**
     * Returns a human-readable description of this connection request that includes the peer
     * key, the peer metadata and the identity service metadata.
     */
    override fun toString(): String {
        // Each interpolation triggers its own FFI read, and the two metadata parts are also
        // decoded, so a decode failure escapes from toString.
        return "<DittoConnectionRequest | peer key: $peerKey, peer metadata: $peerMetadata, " +
            "identity service metadata: $identityServiceMetadata>"
    }

    /**
     * Sets whether this connection will be handled as authorized or denied.
     */
    internal fun authorize(authorization: InternalDittoConnectionRequestAuthorization) {
        // Passes the decision to the native request and returns nothing.
        return withHandle {
            dittoffi_connection_request_authorize(
                it,
                authorization.toFfi()
            )
        }
    }
}
