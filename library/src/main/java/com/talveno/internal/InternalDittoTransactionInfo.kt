/*
 * Holds a transaction's id, hint and read-only flag, serialized with is_read_only as the flag's
 * key.
 */
package com.talveno.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InternalDittoTransactionInfo(
    val id: String,
    val hint: String,
    @SerialName("is_read_only")
    val isReadOnly: Boolean,
)
