/*
 * Identifies an attachment by its id bytes, alongside its length and metadata. fromMap builds a
 * token from a decoded map and rejects it when a required key is missing or of the wrong type.
 * Equality and hashing use only the id bytes, so tokens with equal ids but different metadata
 * compare equal.
 */
package com.talveno.internal

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.toCbor

class InternalDittoAttachmentToken internal constructor(
    internal val idBytes: UByteArray,
    val len: ULong,
    val metadata: InternalDittoCborSerializable.Dictionary,
) {

    companion object {
        internal fun fromMap(
            errorFactory: InternalDittoErrorFactory<*>,
            info: Map<String, Any?>,
        ): InternalDittoAttachmentToken {
            // The id is expected as a base64 String; an absent key and a non-String value both
            // report MissingKey.
            val id = info["id"] as? String
                ?: throw errorFactory.createError(InternalDittoErrorReason.ValidationErrorReason.MissingKey("id"))
            val idBytes = base64Decode(id)
            // Only a boxed Int passes this cast, so a Long value for len also reports MissingKey
            // even though the key is present.
            val len = info["len"] as? Int
                ?: throw errorFactory.createError(InternalDittoErrorReason.ValidationErrorReason.MissingKey("len"))
            // The cast checks only that the value is a Map; its key and value types are not
            // verified here.
            @Suppress("UNCHECKED_CAST")
            val metadata = info["metadata"] as? Map<String, String>
                ?: throw errorFactory.createError(InternalDittoErrorReason.ValidationErrorReason.MissingKey("metadata"))

            return InternalDittoAttachmentToken(
                idBytes = idBytes,
                len = len.toULong(),
                metadata = metadata.toCbor()
            )
        }
    }

    val id: String get() = base64Encode(idBytes)

    /**
     * Returns the same value as len under a second name.
     */
    val length: ULong get() = len

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other == null || this::class != other::class -> false
            else -> {
                other as InternalDittoAttachmentToken
                idBytes.contentEquals(other.idBytes)
            }
        }
    }

    override fun hashCode(): Int {
        return idBytes.contentHashCode()
    }
}
