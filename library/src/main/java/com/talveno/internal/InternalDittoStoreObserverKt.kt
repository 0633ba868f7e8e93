package com.talveno.internal

import com.talveno.dittoffi.ArcDynFn0_void
import com.talveno.dittoffi.jvm.dittoffi_query_result
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue

/**
 * Forwards a store observation handler call, together with its query result
 * and signal-next callback, to the Rust bridge.
 */
internal fun CPointer<out CPointed>.bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall(
    p1: CPointer<dittoffi_query_result>,
    p2: CValue<ArcDynFn0_void>
) = RustBridge.bridge<Unit, _, _>(this, p1, p2)
