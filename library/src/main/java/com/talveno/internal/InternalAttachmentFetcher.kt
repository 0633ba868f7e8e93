/*
 * Starts a native attachment resolve when constructed and turns its callbacks into
 * coroutine-delivered progress and result notifications. The constructor passes a stable reference
 * to itself and three C callback pointers to ditto_resolve_attachment, then keeps the returned
 * cancel token or throws a store error. Native code then calls progressEventHandler,
 * completedEventHandler or deletedEventHandler, and each launches its user callback on
 * coroutineScope. Completion and deletion set isFinished, which doClose reads before asking native
 * code to stop the resolve.
 */
package com.talveno.internal

import com.talveno.dittoffi.ditto_cancel_resolve_attachment
import com.talveno.dittoffi.ditto_error_message
import com.talveno.dittoffi.ditto_free_attachment_handle
import com.talveno.dittoffi.ditto_resolve_attachment
import com.talveno.dittoffi.jvm.AttachmentHandle
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.util.AtomicReference
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.tryCreateChild
import com.talveno.internal.util.tryWithHandle
import com.talveno.internal.util.withHandle
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.useContents
import kotlinx.coroutines.launch

internal class InternalAttachmentFetcher<BaseError : Throwable> internal constructor(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    private val token: InternalDittoAttachmentToken,
    private val fetcher: InternalDittoAttachmentFetcher<BaseError>,
    private val onFetchProgress: suspend (downloadedBytes: ULong, totalBytes: ULong) -> Unit,
    private val onFetchResult: suspend (result: InternalDittoAttachmentFetchResult<BaseError>) -> Unit,
    private val onFetchCancelled: () -> Unit,
) : InternalDittoResource.Node<BaseError>(initializer), ArcStableReference.Owner {
    companion object {
        private const val TAG = "DittoAttachmentFetcher"

        /**
         * Marks that no [cancelToken] has been assigned by the native side yet.
         */
        private const val CANCEL_TOKEN_NOT_ASSIGNED = -1L
    }

    /**
     * Only replaced when the resolve returns status 0, so doClose skips the native cancel call
     * while it still holds the sentinel.
     */
    private var cancelToken = CANCEL_TOKEN_NOT_ASSIGNED
    override val arcStableReference: ArcStableReference<InternalAttachmentFetcher<BaseError>> =
        ArcStableReference(owner = this)
    /**
     * Read by doClose to decide whether closing counts as a cancellation; only the completion and
     * deletion handlers set it to true.
     */
    private val isFinished = AtomicReference(false)

    init {
        val result = dittoHandle.withHandle(methodName = "$TAG.init") { dittoHandle ->
            resolveAttachment(
                dittoHandle = dittoHandle,
                idBytes = token.idBytes,
            )
        }
        // The native call returns a struct by value, so its status_code and cancel_token fields
        // are read inside useContents.
        result.useContents {
            // 0: success, 2: invalid token, 3: attachment not found
            when (status_code) {
                0 -> cancelToken = cancel_token
                2 -> throw errorFactory.createError(
                    InternalDittoErrorReason.StoreErrorReason.AttachmentTokenInvalid(
                        "Attachment token invalid.",
                    ),
                )

                3 -> throw errorFactory.createError(
                    InternalDittoErrorReason.StoreErrorReason.AttachmentNotFound(
                        "Attachment not found.",
                    ),
                )

                else -> throw errorFactory.createError(
                    InternalDittoErrorReason.StoreErrorReason.FailedToFetchAttachment(
                        "Failed to fetch attachment: ${ditto_error_message()}.",
                    ),
                )
            }
        }
    }

    /**
     * The retain and release functions travel with the stable reference, so the native side can
     * hold its own count on this object for as long as it may call back.
     */
    private fun resolveAttachment(
        dittoHandle: CPointer<CDitto>,
        idBytes: UByteArray,
    ) = arcStableReference.use { stableReference ->
        memScoped {
            ditto_resolve_attachment(
                dittoHandle,
                id = toDynamicArrayAllocCValue(source = idBytes),
                stable_ref = stableReference.asCPointer(),
                stable_ref_retain = ArcStableReference.StableReferenceUsageScope.retain,
                stable_ref_release = ArcStableReference.StableReferenceUsageScope.release,
                on_attachment_completion = internalAttachmentFetcherCompletedEventHandler_cptr,
                on_progress_update = internalAttachmentFetcherProgressEventHandler_cptr,
                on_deletion = internalAttachmentFetcherDeletedEventHandler_cptr,
            )
        }
    }

    internal fun progressEventHandler(downloadedBytes: ULong, totalBytes: ULong) {
        // launch returns at once, so the native thread that reported progress never waits on the
        // suspending callback.
        coroutineScope.launch {
            dittoHandle.tryWithHandle {
                onFetchProgress(
                    downloadedBytes,
                    totalBytes,
                )
            }
        }
    }

    internal fun completedEventHandler(attachmentHandle: CPointer<AttachmentHandle>) {
        // Free the attachment handle ourselves if no child resource could be created.
        val attachment = root.tryCreateChild { parent ->
            InternalDittoAttachment<BaseError>(
                token = token,
                pointer = attachmentHandle,
                initializer = parent,
            )
        } ?: run {
            ditto_free_attachment_handle(handle = attachmentHandle)
            return
        }

        // Set before the result is launched, so a close that follows this handler's return sees
        // the fetch as finished.
        isFinished.value = true
        val result = InternalDittoAttachmentFetchResult.Completed(
            attachment = attachment,
            fetcher = fetcher,
        )

        coroutineScope.launch {
            onFetchResult(result)
        }
    }

    /**
     * Deletion reports a result that carries no attachment, and it also marks the fetch finished,
     * so closing afterwards does not call onFetchCancelled.
     */
    internal fun deletedEventHandler() {
        isFinished.value = true
        val result = InternalDittoAttachmentFetchResult.Deleted(
            fetcher = fetcher,
        )

        coroutineScope.launch {
            onFetchResult(result)
        }
    }

    override fun doClose() {
        // Notify cancellation if the fetch had not finished yet.
        if (!isFinished.value) {
            // Runs synchronously on the closing thread, unlike the result and progress callbacks,
            // which are launched.
            onFetchCancelled()
        }
        if (cancelToken != CANCEL_TOKEN_NOT_ASSIGNED) {
            dittoHandle.tryWithHandle { dittoHandle ->
                val cancelStatus = memScoped {
                    ditto_cancel_resolve_attachment(
                        dittoHandle,
                        id = toDynamicArrayAllocCValue(source = token.idBytes),
                        cancel_timeout_ms = cancelToken.toULong(),
                    )
                }

                // A non-zero status is only logged, so close still completes.
                if (cancelStatus != 0) {
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "Failed to clean up attachment fetcher.",
                    )
                }
            }
        }
    }
}
