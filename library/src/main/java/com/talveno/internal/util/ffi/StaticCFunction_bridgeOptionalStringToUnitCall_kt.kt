/*
 * Exposes a two-argument Kotlin function to C as a function pointer: each call supplies a receiver
 * pointer and a byte pointer, and the private function hands the byte pointer unchanged to the
 * receiver's bridgeOptionalStringToUnitCall extension.
 */
package com.talveno.internal.util.ffi

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val `bridgeOptionalStringToUnitCall_cptr`: CPointer<CFunction<(CPointer<out CPointed>?,
    CPointer<ByteVarOf<Byte>>) -> Unit>> get() =
    staticCFunction(::`native_bridgeOptionalStringToUnitCall`) as
        CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>) -> Unit>>

/**
 * The cast function type in the getter lists the receiver first and the byte pointer second,
 * matching the order of these parameters.
 */
private fun `native_bridgeOptionalStringToUnitCall`(`receiver`: CPointer<out CPointed>,
        `optionalString`: CPointer<ByteVarOf<Byte>>): Unit {
  return receiver.bridgeOptionalStringToUnitCall(optionalString)
}
