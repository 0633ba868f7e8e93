/*
 * Registers a native handler for authentication status changes and turns each native status into a
 * Kotlin value for the authenticator. submit wraps authenticationStatusUpdated in a RustBridge,
 * builds a boxed native closure from the bridge's context, function and free function, and
 * installs it on the given handle. Each native status pointer is read, then freed, before the
 * authenticator is told.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_authentication_status_ptr
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_authentication_status_free
import com.talveno.dittoffi.dittoffi_authentication_status_is_authenticated
import com.talveno.dittoffi.dittoffi_authentication_status_user_id
import com.talveno.dittoffi.dittoffi_ditto_set_authentication_status_handler
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.dittoffi_authentication_status
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer

internal class AuthenticationStatusHandler(
    private val authenticator: InternalDittoAuthenticator<*>,
) {
    fun submit(dittoHandle: CPointer<CDitto>) {
        val rustBridge =
            RustBridge(::bridgeAuthenticationStatusPointerToUnitCall) {
                authenticationStatusUpdated(
                    ffiAuthenticationStatus = it,
                )
            }

        // The boxed handler is built inside performRustCall because the context, function and free
        // function are only handed out there.
        rustBridge.performRustCall {
            val handler =
                BoxDynFnMut1_void_dittoffi_authentication_status_ptr.cValue(
                    context = it.context,
                    kotlinFunction = it.kotlinFunction,
                    freeFunction = it.freeFunction,
                )

            dittoffi_ditto_set_authentication_status_handler(
                ditto = dittoHandle,
                handler,
            )
        }
    }

    private fun authenticationStatusUpdated(ffiAuthenticationStatus: CPointer<dittoffi_authentication_status>) {
        val isAuthenticated = dittoffi_authentication_status_is_authenticated(ffiAuthenticationStatus)
        val userIdCString = dittoffi_authentication_status_user_id(ffiAuthenticationStatus)
        // A null user id pointer gives a null userId, so an unauthenticated status with no user
        // still passes through.
        val userId: kotlin.String? = if (userIdCString != null) consumeToKString(userIdCString) else null
        // Both fields are read before this call, because the native status must not be touched
        // after it is freed.
        dittoffi_authentication_status_free(ffiAuthenticationStatus)

        val authenticationStatus =
            InternalDittoAuthenticationStatus(
                isAuthenticated = isAuthenticated,
                userId = userId,
            )

        this.authenticator.authenticationStatusUpdated(authenticationStatus = authenticationStatus)
    }
}
