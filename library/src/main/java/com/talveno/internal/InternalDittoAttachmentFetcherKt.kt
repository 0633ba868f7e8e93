/*
 * Provides three top-level entry points that take an opaque receiver pointer. Each rebuilds a
 * StableRef to an InternalAttachmentFetcher from that pointer and forwards the completed, progress
 * or deleted event to it. JvmName fixes the class name that Java and native callers see.
 */
@file:JvmName("InternalDittoAttachmentFetcherKt")

package com.talveno.internal

import com.talveno.dittoffi.StableRef
import com.talveno.dittoffi.jvm.AttachmentHandle
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

fun internalAttachmentFetcherCompletedEventHandler(
    receiver: CPointer<out CPointed>?,
    attachmentHandle: CPointer<AttachmentHandle>,
) {
    // A null receiver fails here, before any StableRef is built from it.
    if (receiver == null) throw NullPointerException("Receiver cannot be null.")
    // The receiver must come from a StableRef of an InternalAttachmentFetcher; the generic type is
    // not checked at this point.
    val ref = StableRef<InternalAttachmentFetcher<*>>(receiver)
    ref.get()
    ref.get().completedEventHandler(attachmentHandle)
}

fun internalAttachmentFetcherProgressEventHandler(
    receiver: CPointer<out CPointed>?,
    downloadedBytes: ULong,
    totalBytes: ULong,
) {
    if (receiver == null) throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<InternalAttachmentFetcher<*>>(receiver)
    ref.get()
    // Byte counts are forwarded unchanged, for example 512 of 2048 downloaded.
    ref.get().progressEventHandler(downloadedBytes, totalBytes)
}

fun internalAttachmentFetcherDeletedEventHandler(receiver: CPointer<out CPointed>?) {
    if (receiver == null) throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<InternalAttachmentFetcher<*>>(receiver)
    ref.get()
    ref.get().deletedEventHandler()
}
