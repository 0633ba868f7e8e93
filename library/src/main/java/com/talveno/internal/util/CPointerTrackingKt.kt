/*
 * Scoped helpers that obtain a handle from a CPointerTracking, run the given block with it, and
 * release it in a finally block even when the block throws.
 */
@file:JvmName("CPointerTrackingKt")

package com.talveno.internal.util

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

public inline fun <BaseError: Throwable, Pointed: CPointed, T> CPointerTracking<BaseError, Pointed>.withHandle(
    methodName: String = methodNameLookup,
    perform: (CPointer<Pointed>) -> T
): T {
    val pointer = obtainHandle(methodName = methodName)
    return try {
        perform(pointer)
    } finally {
        releaseHandle(pointer)
    }
}

public inline fun <BaseError: Throwable, Pointed: CPointed, T> CPointerTracking<BaseError, Pointed>.tryWithHandle(
    perform: (CPointer<Pointed>) -> T
): T? {
    // If no handle can be obtained, perform is skipped and the result is null.
    val pointer = tryObtainHandle() ?: return null
    return try {
        perform(pointer)
    } finally {
        releaseHandle(pointer)
    }
}
