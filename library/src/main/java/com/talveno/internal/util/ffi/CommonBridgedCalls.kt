/*
 * Forwards a nullable native pointer and a byte-string pointer to RustBridge.bridge, expecting a
 * Unit result.
 */
package com.talveno.internal.util.ffi

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

public fun CPointer<out CPointed>?.bridgeOptionalStringToUnitCall(p1: CPointer<ByteVarOf<Byte>>) {
    RustBridge.bridge<Unit, CPointer<ByteVarOf<Byte>>>(this, p1)
}
