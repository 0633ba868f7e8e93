/*
 * Holds the two outcomes of an attachment fetch. Completed carries the fetched attachment, while
 * Deleted carries none, and both keep the fetcher that produced them.
 */
package com.talveno.internal

sealed class InternalDittoAttachmentFetchResult<BaseError : Throwable> {

    internal abstract val fetcher: InternalDittoAttachmentFetcher<BaseError>

    class Completed<BaseError : Throwable>(
        val attachment: InternalDittoAttachment<BaseError>,
        override val fetcher: InternalDittoAttachmentFetcher<BaseError>
    ) : InternalDittoAttachmentFetchResult<BaseError>()

    class Deleted<BaseError : Throwable>(
        override val fetcher: InternalDittoAttachmentFetcher<BaseError>
    ) : InternalDittoAttachmentFetchResult<BaseError>()
}
