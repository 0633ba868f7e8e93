/*
 * Adds an extension that passes a connection-request pointer through RustBridge to the callback
 * pointer it is called on, with no result expected back.
 */
package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal fun CPointer<out CPointed>?.bridgeDittoffiConnectionRequestPointerToUnitCall(
    p1: CPointer<dittoffi_connection_request>
) {
    RustBridge.bridge<Unit, _>(this, p1)
}
