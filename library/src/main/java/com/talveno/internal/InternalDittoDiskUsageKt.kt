/*
 * Forwards a native receiver pointer and a byte-array argument unchanged to RustBridge as a call
 * that returns Unit.
 */
package com.talveno.internal

import com.talveno.dittoffi.DynamicArray
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import kotlin.UByte

internal fun bridgeSliceRefUint8ToUnitCall(
    receiver: CPointer<out CPointed>?,
    p1: CValue<DynamicArray<UByteVarOf<UByte>>>
) {
    RustBridge.bridge<Unit, _>(receiver, p1)
}
