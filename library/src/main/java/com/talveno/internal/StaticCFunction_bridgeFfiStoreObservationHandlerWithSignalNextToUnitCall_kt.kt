/*
 * Exposes a C-callable function pointer for a callback that takes an opaque receiver, a
 * dittoffi_query_result pointer and an ArcDynFn0_void value. It passes the last two, in the same
 * order, to the receiver's bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall extension.
 */
package com.talveno.internal

import com.talveno.dittoffi.ArcDynFn0_void
import com.talveno.dittoffi.jvm.dittoffi_query_result
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

val bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_query_result>, CValue<ArcDynFn0_void>) -> Unit>>
    get() = staticCFunction(::native_bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall)

private fun native_bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CPointer<dittoffi_query_result>,
    p2: CValue<ArcDynFn0_void>,
): Unit {
    // The arguments keep the order of the C signature, and swapping them would not compile because
    // their types differ.
    receiver.bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall(
        p1,
        p2
    )
}
