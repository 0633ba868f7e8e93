/*
 * Converts allow-or-deny decisions between the Kotlin enum and the native FFI enum.
 * InternalDittoConnectionRequest.authorize uses toFfi to hand its decision to the native request.
 * fromFfi maps native values back.
 */
@file:JvmName("InternalDittoConnectionRequestAuthorizationKt")

package com.talveno.internal

import com.talveno.dittoffi.dittoffi_connection_request_authorization
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createFatalError

/**
 * Any native value other than Allow or Deny throws a fatal error from the supplied factory. An
 * unknown value is never treated as a decision.
 */
internal fun <BaseError: Throwable> dittoffi_connection_request_authorization.fromFfi(errorFactory: InternalDittoErrorFactory<BaseError>): InternalDittoConnectionRequestAuthorization {
    return when (this) {
        dittoffi_connection_request_authorization.Allow -> InternalDittoConnectionRequestAuthorization.Allow
        dittoffi_connection_request_authorization.Deny -> InternalDittoConnectionRequestAuthorization.Deny

        else ->
            throw errorFactory.createFatalError(
                "Internal inconsistency, unknown " +
                    "`dittoffi_connection_request_authorization_t` case: ${this}"
            )
    }
}

/**
 * The when covers both Kotlin cases, so a new case will not compile until it is mapped.
 */
internal fun InternalDittoConnectionRequestAuthorization.toFfi(): dittoffi_connection_request_authorization {
    return when (this) {
        InternalDittoConnectionRequestAuthorization.Allow -> dittoffi_connection_request_authorization.Allow
        InternalDittoConnectionRequestAuthorization.Deny -> dittoffi_connection_request_authorization.Deny
    }
}
