/*
 * Builds an attachment fetcher from a store initializer and gives it progress, completion and
 * cancellation callbacks that share one barrier and one continuation. The progress and done
 * wrappers both await the same barrier, so neither forwards an event until whoever holds that
 * barrier completes it. The done and cancel handlers both resume the same continuation.
 */
package com.talveno.internal

import com.talveno.internal.util.InternalDittoResource
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred

internal class FetchAttachmentFetcherFactory<BaseError : Throwable>(
    private val token: InternalDittoAttachmentToken,
    private val barrier: CompletableDeferred<Unit>,
    private val onFetchProgress: suspend (ULong, ULong) -> Unit,
    private val continuation: CancellableContinuation<Any?>,
    private val onFetchDone: suspend (InternalDittoAttachmentFetchResult<BaseError>) -> Any?,
) : (InternalDittoResource.Initializer<InternalDittoStore<BaseError>>) -> InternalDittoAttachmentFetcher<BaseError> {
    override fun invoke(it: InternalDittoResource.Initializer<InternalDittoStore<BaseError>>): InternalDittoAttachmentFetcher<BaseError> {
        // Method references turn the progress and done wrapper objects into the suspend function
        // types the fetcher takes.
        return InternalDittoAttachmentFetcher(
            it,
            token,
            FetchAttachmentProgressCollector(
                barrier,
                onFetchProgress
            )::invoke,
            FetchAttachmentDoneHandler(
                barrier,
                continuation,
                onFetchDone
            )::invoke,
            FetchAttachmentCancelHandler(continuation)
        )
    }
}
