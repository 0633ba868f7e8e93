/*
 * Exposes a C-callable function pointer that takes an opaque receiver and a
 * ConnectionResult_Layout value, and hands both to the receiver's bridgeConnectionResult
 * extension.
 */
package com.talveno.internal

import com.talveno.dittoffi.ConnectionResult_Layout
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter calls staticCFunction on every read, so no pointer is stored in this property.
 */
val bridgeConnectionResult_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<ConnectionResult_Layout>) -> Unit>>
    get() = staticCFunction(::native_bridgeConnectionResult)

private fun native_bridgeConnectionResult(
    receiver: CPointer<out CPointed>,
    p1: CValue<ConnectionResult_Layout>,
): Unit {
    receiver.bridgeConnectionResult(
        p1
    )
}
