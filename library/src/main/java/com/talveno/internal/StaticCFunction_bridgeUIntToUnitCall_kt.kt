/*
 * Turns native_bridgeUIntToUnitCall into a C function pointer that native code calls with a
 * pointer and an unsigned value, both passed unchanged to the bridgeUIntToUnitCall extension.
 */
package com.talveno.internal

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val bridgeUIntToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, UInt) -> Unit>>
            get() = staticCFunction(
            ::native_bridgeUIntToUnitCall,
            ) as CPointer<CFunction<(CPointer<out CPointed>?, UInt) -> Unit>>

/**
 * Being private at top level, this is reachable from outside the file only through
 * bridgeUIntToUnitCall_cptr.
 */
private fun native_bridgeUIntToUnitCall(
    ptr: CPointer<out CPointed>,
    value: UInt,
) {
    ptr.bridgeUIntToUnitCall(value)
}
