package com.talveno.internal.util.ffi

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The release twin of [arcStableReferenceOwnerRetain_cptr]: the core calls it once for each retain it took.
 */
val `arcStableReferenceOwnerRelease_cptr`: CPointer<CFunction<(CPointer<out CPointed>?) ->
    Unit>> get() = staticCFunction(::`native_arcStableReferenceOwnerRelease`) as
        CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>

private fun `native_arcStableReferenceOwnerRelease`(`receiver`: CPointer<out CPointed>): Unit {
  return receiver.arcStableReferenceOwnerRelease()
}
