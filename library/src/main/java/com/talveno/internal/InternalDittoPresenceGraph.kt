/*
 * Snapshot of the local peer and its remote peers; json re-encodes it with its generated
 * serializer, passing the error factory through to the encoder.
 */
package com.talveno.internal

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.serialization.encodeValueToJSON

import kotlinx.serialization.Serializable

@Serializable
public data class InternalDittoPresenceGraph internal constructor(
    val localPeer: InternalDittoPeer,
    val remotePeers: List<InternalDittoPeer>
) {
    fun json(errorFactory: InternalDittoErrorFactory<*>): String =
        encodeValueToJSON(errorFactory, this, serializer())
}
