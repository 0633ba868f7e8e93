package com.talveno.internal

import com.talveno.internal.util.createChild
import io.opentelemetry.kotlin.tracing.Span
import io.opentelemetry.kotlin.tracing.StatusData
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * suspend fetch of an attachment using callback APIs
 *
 * This method is aware of coroutine cancellation and is implemented with `suspendCancellableCoroutine`.
 */
@Suppress("unused")
internal suspend fun <BaseError : Throwable> fetchAttachmentSpan(
    span: Span,
    store: InternalDittoStore<BaseError>,
    token: InternalDittoAttachmentToken,
    onFetchProgress: suspend (ULong, ULong) -> Unit,
    onFetchDone: suspend (InternalDittoAttachmentFetchResult<BaseError>) -> Any?,
): Any? {
    // Record the coroutine dispatcher and name on the span
    if (span.isRecording()) {
        // Only done while the span records, so unsampled spans skip building these strings.
        span.setStringAttribute(
            "coroutine.dispatcher",
            coroutineContext[ContinuationInterceptor].toString()
        )
        coroutineContext[CoroutineName]?.run {
            span.setStringAttribute("coroutine.name", name)
        }
    }
    // Callbacks can fire while createChild is still running. They wait on the barrier, which
    // completes only after the cancel handler is registered, so nothing resumes before
    // close-on-cancel is in place.
    val result = suspendCancellableCoroutine { continuation: CancellableContinuation<Any?> ->
        val barrier = CompletableDeferred<Unit>()

        // Create the fetcher as a child resource of the store
        val fetcher = store.createChild(
            FetchAttachmentFetcherFactory(
                token,
                barrier,
                onFetchProgress,
                continuation,
                onFetchDone,
            )
        )

        // Close the fetcher on coroutine cancellation
        continuation.invokeOnCancellation(FetchAttachmentCloseHandler(fetcher))

        // Release the callbacks waiting for the fetcher to be constructed
        barrier.complete(Unit)
    }
    // A failed Result from onFetchDone is still returned to the caller; only the span status is
    // set to error.
    if (result is Result<*> && result.isFailure) {
        result.exceptionOrNull()?.run {
            span.setStatus(StatusData.Error(message))
        }
    }
    return result
}
