/*
 * Forwards a receiver pointer and an authentication-status pointer to RustBridge.bridge, with Unit
 * as the expected result type.
 */
package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_authentication_status
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal fun bridgeAuthenticationStatusPointerToUnitCall(receiver: CPointer<out CPointed>, p1: CPointer<dittoffi_authentication_status>): Unit {
    RustBridge.bridge<Unit, _>(receiver, p1)
}
