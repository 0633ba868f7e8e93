/*
 * Sets the JVM class name for this file's function, which passes its receiver and a panic pointer
 * to RustBridge.bridge.
 */
@file:JvmName("InternalPanicHandlerKt")

package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_panic
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal fun CPointer<out CPointed>.bridgePanicPointerToUnitCall(p1: CPointer<dittoffi_panic>) {
    RustBridge.bridge<Unit, _>(this, p1)
}
