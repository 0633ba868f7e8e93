/*
 * Wraps a Kotlin function as a C function pointer through `staticCFunction`, so native code can
 * report attachment download progress as downloaded and total byte counts.
 */
package com.talveno.internal

import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter calls `staticCFunction` again on every read.
 */
internal val internalAttachmentFetcherProgressEventHandler_cptr get() = staticCFunction(::native_internalAttachmentFetcherProgressEventHandler)

/**
 * Forwards the receiver pointer and both byte counts unchanged to
 * `internalAttachmentFetcherProgressEventHandler`.
 */
@Suppress("NOTHING_TO_INLINE")
private fun native_internalAttachmentFetcherProgressEventHandler(receiver: CPointer<out CPointed>, downloadedBytes: ULong, totalBytes: ULong) = internalAttachmentFetcherProgressEventHandler(receiver, downloadedBytes, totalBytes)
