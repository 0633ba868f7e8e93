/*
 * Wraps a native connection request pointer as a resource node and exposes the requesting peer's
 * key, metadata and connection type. It can also answer the request with an authorization. Every
 * property goes through withHandle on each access, so nothing is cached and each read is a new
 * native call. The string and decoded forms of each metadata come from the same internal byte
 * getters, and free releases the pointer with the matching FFI call.
 */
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

import kotlin.text.decodeToString

public class InternalDittoConnectionRequest<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    ffiConnectionRequest: CPointer<dittoffi_connection_request>,
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_connection_request> (
    initializer,
    "dittoffi_connection_request",
    ffiConnectionRequest,
) {
    override fun free(pointer: CPointer<dittoffi_connection_request>) {
        dittoffi_connection_request_free(pointer)
    }

    /**
     * Read afresh from native code on each access and turned into a Kotlin string by
     * consumeToKString.
     */
    val peerKey: String
        get() = withHandle { dittoffi_connection_request_peer_key_string(it) }.consumeToKString()

    /**
     * Decodes a fresh copy of the raw JSON bytes on every read, passing the node's error factory
     * to the decoder.
     */
    val peerMetadata: InternalDittoJsonSerializable.ObjectValue
        get() = decodePeerMetadataFromJSONBytes(errorFactory, peerMetadataJsonBytes)

    /**
     * Inferred as String; decodeToString reads the bytes as UTF-8 and puts replacement characters
     * in place of malformed sequences rather than throwing.
     */
    val peerMetadataJsonString
        get() = peerMetadataJsonBytes.decodeToString()

    internal val peerMetadataJsonBytes : ByteArray
        get() = withHandle { dittoffi_connection_request_peer_metadata_json(it) }.toByteArray()

    val identityServiceMetadataJsonString
        get() = identityServiceMetadataJsonBytes.decodeToString()

    val identityServiceMetadata: InternalDittoJsonSerializable.ObjectValue
        get() = decodeIdentityServiceMetadataFromJSONBytes(errorFactory, identityServiceMetadataJsonBytes)

    internal val identityServiceMetadataJsonBytes : ByteArray
        get() = withHandle { dittoffi_connection_request_identity_service_metadata_json(it) }.toByteArray()

    val connectionType: InternalDittoConnectionType
        get() = withHandle { dittoffi_connection_request_connection_type(it) }.fromFfi(errorFactory)

    /**
     * Each interpolated property makes its own native read, and both metadata values are decoded
     * again, so one call costs three FFI round trips; the connection type is left out.
     */
    override fun toString(): String {
        return "<DittoConnectionRequest | " +
                "peer key: $peerKey, " +
                "peer metadata: $peerMetadata, " +
                "identity service metadata: $identityServiceMetadata" +
                ">"
    }

    internal fun authorize(authorization: InternalDittoConnectionRequestAuthorization) {
        withHandle { dittoffi_connection_request_authorize(it, authorization.toFfi()) }
    }
}
