/*
 * Resumes the waiting fetch continuation with a cancellation exception when called as a
 * no-argument callback, so the suspended caller throws instead.
 */
package com.talveno.internal

import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class FetchAttachmentCancelHandler(private val continuation: CancellableContinuation<Any?>) : () -> Unit {
    override fun invoke() {
        continuation.resumeWithException(CancellationException("Attachment fetcher closed"))
    }
}
