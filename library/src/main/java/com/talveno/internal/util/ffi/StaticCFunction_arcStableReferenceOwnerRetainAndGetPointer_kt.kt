/*
 * Turns a private Kotlin function into a C function pointer: C code calling that pointer reaches
 * the function, which passes its pointer argument to the retain-and-get-pointer extension and
 * returns the pointer that extension gives back.
 */
package com.talveno.internal.util.ffi

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter has no backing field, so it calls staticCFunction again on every read.
 */
val `arcStableReferenceOwnerRetainAndGetPointer_cptr`: CPointer<CFunction<(CPointer<out CPointed>?) ->
    CPointer<out CPointed>>>
        get() = staticCFunction(::`native_arcStableReferenceOwnerRetainAndGetPointer`) as
            CPointer<CFunction<(CPointer<out CPointed>?) -> CPointer<out CPointed>>>

private fun `native_arcStableReferenceOwnerRetainAndGetPointer`(`receiver`: CPointer<out
        CPointed>): CPointer<out CPointed> {
  return receiver.arcStableReferenceOwnerRetainAndGetPointer()
}
