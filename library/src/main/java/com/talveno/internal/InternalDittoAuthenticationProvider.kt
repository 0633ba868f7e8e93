/*
 * Wraps an authentication provider name as a string. The name comes either from the native
 * development-provider constant or from any caller-supplied string, and equality compares only
 * that string.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_DITTO_DEVELOPMENT_PROVIDER
import com.talveno.kotlinx.cinterop.toKString
import kotlin.jvm.JvmStatic

public data class InternalDittoAuthenticationProvider(
    val rawValue: String,
) {
    companion object {
        @JvmStatic
        fun development(): InternalDittoAuthenticationProvider {
            return InternalDittoAuthenticationProvider(dittoffi_DITTO_DEVELOPMENT_PROVIDER().toKString())
        }

        @JvmStatic
        fun custom(rawValue: String): InternalDittoAuthenticationProvider {
            return InternalDittoAuthenticationProvider(rawValue)
        }
    }
}
