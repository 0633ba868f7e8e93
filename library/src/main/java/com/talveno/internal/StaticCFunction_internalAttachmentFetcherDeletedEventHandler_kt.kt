/*
 * Turns native_internalAttachmentFetcherDeletedEventHandler into a C function pointer taking a
 * single pointer argument, which it passes unchanged to
 * internalAttachmentFetcherDeletedEventHandler.
 */
package com.talveno.internal

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * This is evaluated on every access, and no pointer is kept between reads.
 */
val internalAttachmentFetcherDeletedEventHandler_cptr: CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>
            get() = staticCFunction(
            ::native_internalAttachmentFetcherDeletedEventHandler,
            ) as CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>

internal fun native_internalAttachmentFetcherDeletedEventHandler(ptr: CPointer<out CPointed>) {
    internalAttachmentFetcherDeletedEventHandler(ptr)
}
