package com.talveno.internal

import com.talveno.dittoffi.SendStatus

/**
 * Status of a send operation.
 */
enum class InternalDittoSendStatus {
    /**
     * Status is unknown.
     */
    Unknown,

    /**
     * The send operation is being processed.
     */
    Pending,

    /**
     * Send operation has been finished.
     */
    Sent,

    /**
     * There was some problem during sending an operation.
     */
    Failed,

    /**
     * Operation was cancelled.
     */
    Cancelled,
    /**
     * The semicolon ends the entry list; Kotlin requires it before members follow.
     */
    ;

    fun toFfiSendStatus(): SendStatus =
        when (this) {
            Unknown -> SendStatus.Unknown
            Pending -> SendStatus.Pending
            Sent -> SendStatus.Sent
            Failed -> SendStatus.Failed
            Cancelled -> SendStatus.Cancelled
        }

    companion object {
        /**
         * Convert [SendStatus] to [InternalDittoSendStatus].
         */
        fun fromFfiSendStatus(
            status: SendStatus,
        ): InternalDittoSendStatus =
            when (status) {
                // Any value not listed throws, so a new native status fails here until it gets a
                // mapping and a matching branch in toFfiSendStatus.
                SendStatus.Unknown -> Unknown
                SendStatus.Pending -> Pending
                SendStatus.Sent -> Sent
                SendStatus.Failed -> Failed
                SendStatus.Cancelled -> Cancelled
                else -> throw IllegalArgumentException("Not a `SendStatus`!")
            }
    }
}
