/*
 * Serializable record of one connection between two peers, with its type. The peer fields use the
 * serial names peerKeyString1 and peerKeyString2, and equality and hashing are written out over
 * all four fields.
 */
package com.talveno.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@ConsistentCopyVisibility
public data class InternalDittoConnection internal constructor(
    val id: String,
    @SerialName("peerKeyString1") val peer1: String,
    @SerialName("peerKeyString2") val peer2: String,
    val connectionType: InternalDittoConnectionType
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // When other is null the right side is null, so the check fails and null is never equal.
        if (this::class != other?.let { it::class }) return false

        other as InternalDittoConnection

        if (id != other.id) return false
        if (!peer1.contentEquals(other.peer1)) return false
        if (!peer2.contentEquals(other.peer2)) return false
        if (connectionType != other.connectionType) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the four field hashes with multiplier 31, so instances that are equal by equals
        // get equal hashes.
        var result = id.hashCode()
        result = 31 * result + peer1.hashCode()
        result = 31 * result + peer2.hashCode()
        result = 31 * result + connectionType.hashCode()
        return result
    }
}
