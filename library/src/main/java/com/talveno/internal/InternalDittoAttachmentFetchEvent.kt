/*
 * Models attachment fetch events as a sealed hierarchy of progress, completed and deleted cases,
 * each tagged with a DittoAttachmentFetchEventType. The asX methods switch on that tag and return
 * the event cast to the matching subclass, or null.
 */
package com.talveno.internal

/**
 * With a private constructor, only the nested subclasses can extend this class.
 */
sealed class InternalDittoAttachmentFetchEvent<BaseError : Throwable> private constructor() {
    protected abstract val type: DittoAttachmentFetchEventType

    class Progress<BaseError : Throwable>(
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : InternalDittoAttachmentFetchEvent<BaseError>() {
        override val type = DittoAttachmentFetchEventType.Progress
    }

    class Completed<BaseError : Throwable>(
        val attachment: InternalDittoAttachment<BaseError>,
        internal val fetcher: InternalDittoAttachmentFetcher<BaseError>,
    ) : InternalDittoAttachmentFetchEvent<BaseError>() {
        override val type = DittoAttachmentFetchEventType.Completed
    }

    class Deleted<BaseError : Throwable>(
        internal val fetcher: InternalDittoAttachmentFetcher<BaseError>,
    ) : InternalDittoAttachmentFetchEvent<BaseError>() {
        override val type = DittoAttachmentFetchEventType.Deleted
    }

    fun asCompleted(): Completed<BaseError>? =
        when (this.type) {
            // The cast holds because each subclass sets type to its own constant. For example, a
            // Progress with 512 of 2048 bytes gives null from asCompleted and itself from
            // asProgress.
            DittoAttachmentFetchEventType.Completed -> this as Completed<BaseError>
            else -> null
        }

    fun asProgress(): Progress<BaseError>? =
        when (this.type) {
            DittoAttachmentFetchEventType.Progress -> this as Progress<BaseError>
            else -> null
        }

    fun asDeleted(): Deleted<BaseError>? =
        when (this.type) {
            DittoAttachmentFetchEventType.Deleted -> this as Deleted<BaseError>
            else -> null
        }
}
