/*
 * Acts as a resource node that, when constructed, creates one child InternalAttachmentFetcher
 * wired with the token and the progress, done and cancelled callbacks. It passes itself as fetcher
 * so that results can refer back to it. The fetching work lives in that child; this class only
 * holds it.
 */
package com.talveno.internal

import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild

class InternalDittoAttachmentFetcher<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    token: InternalDittoAttachmentToken,
    onFetchProgress: suspend (downloadedBytes: ULong, totalBytes: ULong) -> Unit,
    onFetchDone: suspend (InternalDittoAttachmentFetchResult<BaseError>) -> Unit,
    onFetchCancelled: () -> Unit,
) : InternalDittoResource.Node<BaseError>(
    initializer,
) {
    private val internalAttachmentFetcher =
        createChild {
            // createChild supplies the child's initializer as it, and onFetchDone is passed on as
            // onFetchResult.
            InternalAttachmentFetcher(
                initializer = it,
                token = token,
                fetcher = this,
                onFetchProgress = onFetchProgress,
                onFetchResult = onFetchDone,
                onFetchCancelled = onFetchCancelled,
            )
        }
}
