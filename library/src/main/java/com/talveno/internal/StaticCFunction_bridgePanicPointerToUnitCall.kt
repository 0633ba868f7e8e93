/*
 * Builds a C function pointer for panic callbacks by wrapping a private adapter that passes the
 * panic pointer to bridgePanicPointerToUnitCall on the context pointer.
 */
@file:JvmName("StaticCFunction_bridgePanicPointerToUnitCall_ktKt")

package com.talveno.internal

import com.talveno.dittoffi.jvm.dittoffi_panic
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Each read of this property calls staticCFunction again, because the getter caches nothing.
 */
val bridgePanicPointerToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>>
    get() = staticCFunction(::native_bridgePanicPointerToUnitCall)

private fun native_bridgePanicPointerToUnitCall(ptr: CPointer<out CPointed>, panic: CPointer<dittoffi_panic>) =
    ptr.bridgePanicPointerToUnitCall(panic)
