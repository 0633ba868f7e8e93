/*
 * Passes a nullable native pointer and one UInt to RustBridge.bridge, which returns no value.
 */
@file:JvmName("LoginProviderKt")

package com.talveno.internal

import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal fun CPointer<out CPointed>?.bridgeUIntToUnitCall(p1: UInt) {
    // Unit is the result type; the underscore lets Kotlin infer the second type argument.
    RustBridge.bridge<Unit, _>(this, p1)
}
