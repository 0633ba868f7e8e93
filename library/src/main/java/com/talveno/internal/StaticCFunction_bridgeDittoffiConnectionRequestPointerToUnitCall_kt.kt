/*
 * Exposes a C-callable function pointer that takes an opaque receiver and a
 * dittoffi_connection_request pointer, and passes both, unchanged, to the receiver's
 * bridgeDittoffiConnectionRequestPointerToUnitCall extension.
 */
package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val bridgeDittoffiConnectionRequestPointerToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_connection_request>) -> Unit>>
    get() = staticCFunction(::native_bridgeDittoffiConnectionRequestPointerToUnitCall)

/**
 * Private, so the only way to reach it is through the pointer above; it converts nothing and
 * returns nothing.
 */
private fun native_bridgeDittoffiConnectionRequestPointerToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CPointer<dittoffi_connection_request>,
): Unit {
    receiver.bridgeDittoffiConnectionRequestPointerToUnitCall(
        p1
    )
}
