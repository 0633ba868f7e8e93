package com.talveno.internal

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred

internal class FetchAttachmentDoneHandler<BaseError : Throwable>(
    private val barrier: CompletableDeferred<Unit>,
    private val continuation: CancellableContinuation<Any?>,
    private val onFetchDone: suspend (InternalDittoAttachmentFetchResult<BaseError>) -> Any?,
) {
    suspend operator fun invoke(result: InternalDittoAttachmentFetchResult<BaseError>) {
        // Wait for object construction to finish
        barrier.await()

        // Let the event be processed
        val o = runCatching { onFetchDone(result) }

        // Stop suspending the function call
        continuation.resumeWith(o)

        // Closed only after the continuation resumes; if onFetchDone throws, the exception is
        // passed on to the continuation.
        result.fetcher.close()
    }
}
