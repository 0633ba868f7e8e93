@file:JvmName("LoginProviderKt")

package com.talveno.internal

import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal fun bridgeUIntToUnitCall_Qn1smSk(receiver: CPointer<out CPointed>?, p1: Int) {
    // toUInt keeps the bits, so an Int of -1 arrives as 4294967295.
    RustBridge.bridge(receiver, p1.toUInt())
}
