/*
 * Describes one peer (address, connections, device name, key, server-connection flag, optional SDK
 * version, OS and compatibility, plus two metadata objects) for kotlinx.serialization JSON. Two
 * properties are renamed in JSON, and the SDK version and both metadata objects are always written
 * even when they hold their defaults. Equality and hashing are written by hand over the same ten
 * properties.
 */
package com.talveno.internal

import com.talveno.internal.serialization.InternalDittoJsonSerializable
import com.talveno.internal.serialization.InternalDittoJsonSerializableCompatSerializer
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.EncodeDefault.Mode.ALWAYS
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
public data class InternalDittoPeer internal constructor(
    val address: InternalDittoAddress,
    val connections: List<InternalDittoConnection>,
    val deviceName: String,
    @EncodeDefault(ALWAYS)
    val dittoSdkVersion: String? = null,
    @EncodeDefault(ALWAYS)
    @Serializable(InternalDittoJsonSerializableCompatSerializer::class)
    val identityServiceMetadata: InternalDittoJsonSerializable.ObjectValue = InternalDittoJsonSerializable.ObjectValue(),
    val isCompatible: Boolean? = null,
    @SerialName("isConnectedToDittoCloud")
    val isConnectedToDittoServer: Boolean,
    val os: InternalDittoPeerOs? = null,
    @SerialName("peerKeyString")
    val peerKey: String,
    @EncodeDefault(ALWAYS)
    @Serializable(InternalDittoJsonSerializableCompatSerializer::class)
    val peerMetadata: InternalDittoJsonSerializable.ObjectValue = InternalDittoJsonSerializable.ObjectValue()
) {
    // Peers are only equal when they are of the exact same runtime class.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null argument yields a null class here and returns false, so the cast below cannot
        // throw.
        if (this::class != other?.let { it::class }) return false

        other as InternalDittoPeer

        if (address != other.address) return false
        if (connections != other.connections) return false
        if (deviceName != other.deviceName) return false
        if (dittoSdkVersion != other.dittoSdkVersion) return false
        if (identityServiceMetadata != other.identityServiceMetadata) return false
        if (isCompatible != other.isCompatible) return false
        if (isConnectedToDittoServer != other.isConnectedToDittoServer) return false
        if (os != other.os) return false
        // For two Strings, contentEquals compares characters, which agrees with the String
        // hashCode used below.
        if (!peerKey.contentEquals(other.peerKey)) return false
        if (peerMetadata != other.peerMetadata) return false

        return true
    }

    /**
     * Folds the same ten properties as equals with multiplier 31, and a null counts as 0, so equal
     * peers always hash equally.
     */
    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + connections.hashCode()
        result = 31 * result + deviceName.hashCode()
        result = 31 * result + (dittoSdkVersion?.hashCode() ?: 0)
        result = 31 * result + identityServiceMetadata.hashCode()
        result = 31 * result + (isCompatible?.hashCode() ?: 0)
        result = 31 * result + isConnectedToDittoServer.hashCode()
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + peerKey.hashCode()
        result = 31 * result + peerMetadata.hashCode()
        return result
    }
}
