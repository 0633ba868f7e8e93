/*
 * Maps connection types between the native enum and the Kotlin enum in both directions, one branch
 * per variant; the JvmName annotation fixes the name of the JVM class that holds these top-level
 * functions.
 */
@file:JvmName("InternalDittoConnectionTypeKt")

package com.talveno.internal

import com.talveno.dittoffi.dittoffi_connection_type
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError

internal fun <BaseError : Throwable> dittoffi_connection_type.fromFfi(errorFactory: InternalDittoErrorFactory<BaseError>): InternalDittoConnectionType {
    return when (this) {
        dittoffi_connection_type.Bluetooth -> InternalDittoConnectionType.Bluetooth
        dittoffi_connection_type.AccessPoint -> InternalDittoConnectionType.AccessPoint
        dittoffi_connection_type.P2PWiFi -> InternalDittoConnectionType.P2PWiFi
        dittoffi_connection_type.WebSocket -> InternalDittoConnectionType.WebSocket
        dittoffi_connection_type.Multicast -> InternalDittoConnectionType.Multicast
        else -> {
            // Any native value outside the five mapped ones, such as one added only on the native
            // side, becomes a fatal error built by the supplied factory.
            throw errorFactory.createFatalError("Internal inconsistency, unknown connection type: $this")
        }
    }
}

internal fun InternalDittoConnectionType.toFfi(): dittoffi_connection_type {
    // No else branch: this when over the Kotlin enum must be exhaustive, so a new constant fails
    // compilation here until it is mapped.
    return when (this) {
        InternalDittoConnectionType.Bluetooth -> dittoffi_connection_type.Bluetooth
        InternalDittoConnectionType.AccessPoint -> dittoffi_connection_type.AccessPoint
        InternalDittoConnectionType.P2PWiFi -> dittoffi_connection_type.P2PWiFi
        InternalDittoConnectionType.WebSocket -> dittoffi_connection_type.WebSocket
        InternalDittoConnectionType.Multicast -> dittoffi_connection_type.Multicast
    }
}
