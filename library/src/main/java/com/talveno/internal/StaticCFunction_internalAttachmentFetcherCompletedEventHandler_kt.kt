/*
 * Turns native_internalAttachmentFetcherCompletedEventHandler into a C function pointer that
 * native code calls with a pointer and an AttachmentHandle pointer. Both are handed unchanged to
 * internalAttachmentFetcherCompletedEventHandler.
 */
package com.talveno.internal

import com.talveno.dittoffi.jvm.AttachmentHandle
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Each read builds the pointer anew through staticCFunction, with no stored copy.
 */
val internalAttachmentFetcherCompletedEventHandler_cptr:
            CPointer<CFunction<(CPointer<out CPointed>?, CPointer<AttachmentHandle>) -> Unit>> get() = staticCFunction(
            ::native_internalAttachmentFetcherCompletedEventHandler,
            ) as CPointer<CFunction<(CPointer<out CPointed>?, CPointer<AttachmentHandle>) -> Unit>>

internal fun native_internalAttachmentFetcherCompletedEventHandler(
    ptr: CPointer<out CPointed>,
    attachmentHandle: CPointer<AttachmentHandle>,
) {
    internalAttachmentFetcherCompletedEventHandler(ptr, attachmentHandle)
}
