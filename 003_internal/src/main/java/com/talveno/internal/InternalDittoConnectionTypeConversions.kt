/*
 * Maps connection types between the native FFI enum and the Kotlin enum in both directions. The
 * connectionType getter on InternalDittoConnectionRequest uses fromFfi to read a request's type.
 * JvmName places these top-level functions in a class named InternalDittoConnectionTypeKt.
 */
@file:JvmName("InternalDittoConnectionTypeKt")

package com.talveno.internal

import com.talveno.dittoffi.dittoffi_connection_type
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError

/**
 * Any native value other than the four known cases throws a fatal error from the given factory. An
 * unrecognised value is never mapped silently to a Kotlin case.
 */
internal fun <BaseError: Throwable> dittoffi_connection_type.fromFfi(errorFactory: InternalDittoErrorFactory<BaseError>): InternalDittoConnectionType {
    return when (this) {
        dittoffi_connection_type.Bluetooth -> InternalDittoConnectionType.Bluetooth
        dittoffi_connection_type.AccessPoint -> InternalDittoConnectionType.AccessPoint
        dittoffi_connection_type.P2PWiFi -> InternalDittoConnectionType.P2PWiFi
        dittoffi_connection_type.WebSocket -> InternalDittoConnectionType.WebSocket

        else -> throw errorFactory.createFatalError("Internal inconsistency, unknown connection type: ${this}")
    }
}

/**
 * The when covers every Kotlin case, so no else branch is needed, and a new enum case will not
 * compile until it is mapped here.
 */
internal fun InternalDittoConnectionType.toFfi(): dittoffi_connection_type {
    return when (this) {
        InternalDittoConnectionType.Bluetooth -> dittoffi_connection_type.Bluetooth
        InternalDittoConnectionType.AccessPoint -> dittoffi_connection_type.AccessPoint
        InternalDittoConnectionType.P2PWiFi -> dittoffi_connection_type.P2PWiFi
        InternalDittoConnectionType.WebSocket -> dittoffi_connection_type.WebSocket
    }
}
