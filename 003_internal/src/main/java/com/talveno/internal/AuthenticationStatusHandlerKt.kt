/*
 * Adapts a receiver and a native authentication status pointer into a Unit-returning
 * RustBridge.bridge call; AuthenticationStatusHandler uses it as its bridge function.
 */
package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_authentication_status
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal fun bridgeAuthenticationStatusPointerToUnitCall(receiver: CPointer<out CPointed>, authenticationStatus: CPointer<dittoffi_authentication_status>) =
    RustBridge.bridge<Unit, CPointer<dittoffi_authentication_status>>(receiver, authenticationStatus)
