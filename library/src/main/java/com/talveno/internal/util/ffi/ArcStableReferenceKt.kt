package com.talveno.internal.util.ffi

import com.talveno.dittoffi.StableRef
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

fun CPointer<out CPointed>?.arcStableReferenceOwnerRetain() {
    // A null receiver throws NullPointerException; otherwise the pointer is read as a StableRef to
    // an ArcStableReference.Owner.
    val stableRef = (this ?: throw NullPointerException("Receiver cannot be null.")).let { StableRef<ArcStableReference.Owner>(it) }
    // Dereference once up front to validate the reference, as asStableRef does
    stableRef.get()
    stableRef.get().arcStableReference.retain()
}

fun CPointer<out CPointed>?.arcStableReferenceOwnerRetainAndGetPointer(): CPointer<out CPointed> {
    val stableRef = (this ?: throw NullPointerException("Receiver cannot be null.")).let { StableRef<ArcStableReference.Owner>(it) }
    // Dereference once up front to validate the reference, as asStableRef does
    stableRef.get()
    // Returns the pointer produced by retain(), not the receiver.
    return stableRef.get().arcStableReference.retain().asCPointer()
}

fun CPointer<out CPointed>?.arcStableReferenceOwnerRelease() {
    val stableRef = (this ?: throw NullPointerException("Receiver cannot be null.")).let { StableRef<ArcStableReference.Owner>(it) }
    // Dereference once up front to validate the reference, as asStableRef does
    stableRef.get()
    // Same lookup as the retain functions, then releases through the same owner.
    stableRef.get().arcStableReference.release()
}
