/*
 * Exposes a C-callable function pointer that takes an opaque receiver and a dittoffi_result_uint64
 * value, and forwards both to bridgeDittoffiResultULongToUnitCall.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_uint64
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

val bridgeDittoffiResultULongToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_uint64>) -> Unit>>
    get() = staticCFunction(::native_bridgeDittoffiResultULongToUnitCall)

private fun native_bridgeDittoffiResultULongToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CValue<dittoffi_result_uint64>,
): Unit {
    // Here the receiver goes in as an ordinary first argument, not as an extension receiver as in
    // the other trampolines.
    bridgeDittoffiResultULongToUnitCall(
        receiver,
        p1
    )
}
