package com.talveno.internal

import kotlinx.serialization.Serializable

/**
 * An address identified by a public key.
 */
@Serializable
public data class InternalDittoAddress internal constructor(internal val pubkey: UByteArray) {

    // Compares the key contents rather than the array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as InternalDittoAddress
        return pubkey.contentEquals(other.pubkey)
    }

    /**
     * Must hash the key contents to match equals; otherwise equal addresses could land in
     * different hash buckets.
     */
    override fun hashCode(): Int {
        return pubkey.contentHashCode()
    }

    /**
     * Returns a string representation of the object.
     */
    override fun toString(): String {
        return "InternalDittoAddress(pubkey=${pubkey.toString()})"
    }

}
