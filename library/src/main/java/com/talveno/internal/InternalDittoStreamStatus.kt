/*
 * Mirrors the FFI stream status as a Kotlin enum and converts between the two, in both directions,
 * one case for each of the three states.
 */
package com.talveno.internal

import com.talveno.dittoffi.StreamStatus

public enum class InternalDittoStreamStatus {
    Open,
    ClosedByRemote,
    ClosedByLocal;

    /**
     * Maps one-to-one, so a new case here will not compile until it is mapped.
     */
    fun toFfiStreamStatus(): StreamStatus =
        when (this) {
            InternalDittoStreamStatus.Open -> StreamStatus.Open
            InternalDittoStreamStatus.ClosedByRemote -> StreamStatus.ClosedByRemote
            InternalDittoStreamStatus.ClosedByLocal -> StreamStatus.ClosedByLocal
        }

    companion object {
        /**
         * An FFI value outside the three known cases throws IllegalArgumentException instead of
         * being mapped, unlike the exhaustive member conversion above.
         */
        fun fromFfiStreamStatus(status: StreamStatus): InternalDittoStreamStatus =
            when (status) {
                StreamStatus.Open -> Open
                StreamStatus.ClosedByRemote -> ClosedByRemote
                StreamStatus.ClosedByLocal -> ClosedByLocal
                else -> throw IllegalArgumentException("Not a `StreamStatus`!")
            }
    }
}
