/*
 * Builds a C function pointer whose calls run a private Kotlin function, which passes the pointer
 * it receives to the retain extension and returns nothing.
 */
package com.talveno.internal.util.ffi

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter has no backing field, so it calls staticCFunction again on every read.
 */
val `arcStableReferenceOwnerRetain_cptr`: CPointer<CFunction<(CPointer<out CPointed>?) ->
    Unit>> get() = staticCFunction(::`native_arcStableReferenceOwnerRetain`) as
        CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>

private fun `native_arcStableReferenceOwnerRetain`(`receiver`: CPointer<out CPointed>): Unit {
  return receiver.arcStableReferenceOwnerRetain()
}
