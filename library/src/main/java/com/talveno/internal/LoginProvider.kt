/*
 * Builds a native login provider whose callback passes the seconds left before token expiry to the
 * authenticator. The native pointer is created once in init and released by close.
 */
package com.talveno.internal

import com.talveno.dittoffi.ditto_auth_client_make_login_provider
import com.talveno.dittoffi.ditto_auth_login_provider_free
import com.talveno.dittoffi.jvm.CLoginProvider
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer

internal class LoginProvider(authenticator: InternalDittoAuthenticator<*>) {
    val cLoginProvider: CPointer<CLoginProvider>

    init {
        // The native value arrives as UInt and is widened with toLong, so 300u becomes 300L.
        val bridge = RustBridge(bridgeUIntToUnitCall_cptr) { timeUntilTokenExpirationSeconds: UInt ->
            authenticator.authenticationExpiring(timeUntilTokenExpirationSeconds.toLong())
        }

        cLoginProvider = bridge.performRustCallWithArc {
            ditto_auth_client_make_login_provider(
                context,
                retainFunction,
                releaseFunction,
                kotlinFunction,
            )
        }
    }

    /** Call to free this [cLoginProvider] */
    fun close() {
        // This is the only release of the provider made in init. The field stays set afterwards,
        // so it should not be used after close.
        ditto_auth_login_provider_free(cLoginProvider)
    }
}
