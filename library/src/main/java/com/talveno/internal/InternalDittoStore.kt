/*
 * Runs queries, registers live observers, runs transactions, and creates or fetches attachments by
 * calling into the native store through its handle. Query execution, transactions and attachment
 * fetches each start a tracing span whose parent is the caller's instrumentation context or the
 * implicit one. Each runs its work under a coroutine context carrying that span, marks
 * cancellation with an event or failure with an error status, and ends the span. Each native
 * observer event carries a query result and a signal-next handle, wrapped as child resources only
 * while the store is not stopped and then handled on coroutineScope. collect, observe and their
 * diff variants build suspension and Flow APIs on top of registerObserver.
 */
package com.talveno.internal

import com.talveno.dittoffi.AttachmentFileOperation
import com.talveno.dittoffi.BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void
import com.talveno.dittoffi.CAttachment
import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.consumeToUByteArray
import com.talveno.dittoffi.ditto_error_message
import com.talveno.dittoffi.ditto_new_attachment_from_file
import com.talveno.dittoffi.dittoffi_query_result_free
import com.talveno.dittoffi.dittoffi_store_register_observer_throws
import com.talveno.dittoffi.dittoffi_store_transactions
import com.talveno.dittoffi.memScoped
import com.talveno.dittoffi.release
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.createFatalError
import com.talveno.internal.error.createUnknownError
import com.talveno.internal.error.throwIfError
import com.talveno.internal.instrumentation.InternalDittoInstrumentation
import com.talveno.internal.instrumentation.InternalDittoInstrumentationContextElement
import com.talveno.internal.instrumentation.recordException
import com.talveno.internal.instrumentation.startSpan
import com.talveno.internal.instrumentation.storeSpan
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeDittoTransactionInfoListFromCBOR
import com.talveno.internal.serialization.encodeSerializableToCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.internal.util.tryCreateChild
import com.talveno.internal.util.withHandle
import com.talveno.kotlinx.cinterop.alloc
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.useContents
import io.opentelemetry.kotlin.tracing.SpanKind
import io.opentelemetry.kotlin.tracing.StatusData
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Resource node whose parent is an InternalDitto; observers created here become children of this
 * store, which is how the observers getter finds them.
 */
@Suppress("TooManyFunctions")
public class InternalDittoStore<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDitto<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer), InternalDittoQueryExecuting<BaseError> {

    /**
     * The owning Ditto from the initializer; registerObserverWithDiff creates its differs as
     * children of this object rather than of the store.
     */
    @JvmSynthetic
    internal val ditto: InternalDitto<BaseError> = initializer.parent

    /**
     * Returns the list of currently active transactions.
     */
    public val transactions: List<InternalDittoTransactionInfo>
        get() = dittoHandle.withHandle {
            // The native call returns an owned buffer that consumeToByteArray turns into a
            // ByteArray before it is decoded as a CBOR list of transaction infos, with
            // errorFactory used to report decode failures.
            dittoffi_store_transactions(it)
        }.consumeToByteArray().let {
            decodeDittoTransactionInfoListFromCBOR(errorFactory, it)
        }

    /**
     * Executes a [query] with a raw dictionary of [arguments].
     */
    @Suppress("TooGenericExceptionCaught")
    override suspend fun executeRaw(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary,
    ): InternalDittoQueryResult<BaseError> {
        // Prefer the instrumentation element in the coroutine context so this span nests under the
        // caller's span; without one, fall back to the process-wide implicit context.
        val context = coroutineContext[InternalDittoInstrumentationContextElement.Key]
        val implicitContext = context?.implicitContext ?: InternalDittoInstrumentation.implicitContext()
        // The context stays attached only while startSpan runs, so the new span takes it as
        // parent; detaching in finally keeps it from staying attached if startSpan throws.
        val scope = implicitContext.attach()
        val span = try {
            startSpan("execute query", SpanKind.CLIENT, null)
        } finally {
            scope.detach()
        }

        return try {
            // Running under a new context element that stores the span lets nested instrumented
            // calls made by executeRawWithSpan find this span as their parent.
            withContext(
                InternalDittoInstrumentationContextElement(implicitContext.storeSpan(span)),
            ) {
                executeRawWithSpan(span, query, arguments)
            }
        } catch (e: CancellationException) {
            span.addEvent("cancelled")
            throw e
        } catch (e: Throwable) {
            // Any other failure is attached to the span with its message as the error status
            // before being rethrown to the caller.
            span.recordException(e)
            span.setStatus(
                StatusData.Error(
                    e.message,
                ),
            )
            throw e
        } finally {
            // Ends the span on success, cancellation and failure alike.
            span.end()
        }
    }

    /**
     * Builds a new set on each access, so it is a snapshot that later registrations or closes do
     * not change.
     */
    public val observers: Set<InternalDittoStoreObserver<BaseError>> get() = children.filterIsInstance<InternalDittoStoreObserver<BaseError>>().toSet()

    @JvmOverloads
    public fun registerObserver(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
        eventHandler: suspend (InternalDittoQueryResult<BaseError>) -> Unit,
        onEventHandlerException: (Throwable) -> Unit = { thrownException ->
            InternalDittoLog.e(TAG, "Unhandled exception in observer event handler", thrownException)
        },
        onClose: () -> Unit = { },
    ): InternalDittoStoreObserver<BaseError> {
        // Arguments are CBOR-encoded once up front; null sends no argument buffer to the native
        // call.
        val argumentsCbor = arguments?.let { encodeSerializableToCBOR(it) }

        // Passed to every event's handler coroutine and completed only after the native call
        // returns the observer pointer, so those coroutines can reach the observer object.
        val storeObserverDeferred = CompletableDeferred<InternalDittoStoreObserver<BaseError>>()

        @OptIn(UnsafeBridgeFunction::class)
        val rustBridge = RustBridge(bridgeFfiStoreObservationHandlerWithSignalNextToUnitCall_cptr) { ffiQueryResult, ffiSignalNext ->
            // Child resources are only created while this store has not been stopped.
            val queryResult = if (activityPermitTracking.acquireIfNotStopped()) {
                try {
                    // The activity permit is held only while the wrapper is created, so a stop
                    // cannot run between the check and the creation; tryCreateChild returning null
                    // takes the same path as a stopped store.
                    root.tryCreateChild { InternalDittoQueryResult<BaseError>(it, ffiQueryResult) }
                } finally {
                    activityPermitTracking.release()
                }
            } else null

            // No wrapper owns the native objects here, so both are freed directly before the event
            // is dropped.
            if (queryResult == null) {
                dittoffi_query_result_free(ffiQueryResult)
                ffiSignalNext.release()
                return@RustBridge
            }

            val signalNext = if (activityPermitTracking.acquireIfNotStopped()) {
                try {
                    root.tryCreateChild { InternalDittoSignalNext<BaseError>(it, ffiSignalNext) }
                } finally {
                    activityPermitTracking.release()
                }
            } else null

            // The query result now belongs to its wrapper, so it is closed through the wrapper
            // instead of being freed raw; the signal-next handle still needs releasing.
            if (signalNext == null) {
                queryResult.close()
                ffiSignalNext.release()
                return@RustBridge
            }

            // Handling moves onto coroutineScope so the native callback returns at once; running
            // the handler and signalling the next event are left to
            // registerObserverRustBridgeHandler.
            coroutineScope.launch {
                registerObserverRustBridgeHandler(
                    eventHandler,
                    queryResult,
                    signalNext,
                    onEventHandlerException,
                    storeObserverDeferred,
                )
            }

            return@RustBridge
        }

        val result = rustBridge.performRustCall {
            // Packs the bridge's context, callback and free function into the boxed closure type
            // the native register call takes.
            val handler = BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void.cValue(
                context,
                kotlinFunction,
                freeFunction,
            )
            // memScoped bounds the lifetime of native allocations made for this call, such as the
            // arguments buffer value.
            memScoped {
                dittoHandle.withHandle {
                    dittoffi_store_register_observer_throws(
                        it,
                        query,
                        argumentsCbor?.toUnsignedDynamicArrayAllocCValue(),
                        handler,
                    )
                }
            }
        }

        return result.useContents {
            // The error half of the result is checked first; only when it is empty is the success
            // pointer read.
            error.throwIfError(errorFactory)

            val storeObserverPointer = success
                ?: throw errorFactory.createUnknownError(
                    "Expected a non-null store observer pointer when error is null!",
                )

            // Created as a child of this store so it shows up in observers.
            val storeObserver = this@InternalDittoStore.createChild {
                InternalDittoStoreObserver(
                    it,
                    storeObserverPointer,
                    onClose,
                )
            }

            // If registration threw above, the deferred is never completed.
            storeObserverDeferred.complete(storeObserver)
            storeObserver
        }
    }

    @JvmOverloads
    public fun registerObserverWithDiff(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
        eventHandler: suspend (InternalDittoQueryResult<BaseError>, InternalDittoDiff) -> Unit,
        onEventHandlerException: (Throwable) -> Unit = { thrownException ->
            InternalDittoLog.e(TAG, "Unhandled exception in observer event handler", thrownException)
        },
        onClose: () -> Unit = { },
    ): InternalDittoStoreObserver<BaseError> {
        // The differ is closed either by the observer's close callback or by the catch below when
        // registration fails, so it never outlives the observer.
        val differ = ditto.createChild { InternalDittoDiffer<BaseError>(it) }
        return try {
            registerObserver(
                query = query,
                arguments = arguments,
                eventHandler = {
                    eventHandler(it, differ.diff(it.items))
                },
                onEventHandlerException = onEventHandlerException,
                onClose = {
                    differ.close()
                    onClose()
                },
            )
        } catch (e: Throwable) {
            differ.close()
            throw e
        }
    }

    public suspend fun collect(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
        eventHandler: suspend (InternalDittoQueryResult<BaseError>) -> Unit,
    ) {
        // Suspends until the observer closes, which resumes normally. An exception from the event
        // handler resumes with that exception. Cancelling the caller closes the observer.
        // The observer closes itself after a handler exception, so its close callback finds the
        // continuation already resumed and leaves it.
        return suspendCancellableCoroutine { continuation ->
            val observer =
                registerObserver(query, arguments, eventHandler, { continuation.resumeWithException(it) }, { if (continuation.isActive) continuation.resume(Unit) })
            continuation.invokeOnCancellation { observer.close() }
        }
    }

    public suspend fun collectWithDiff(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
        eventHandler: suspend (InternalDittoQueryResult<BaseError>, InternalDittoDiff) -> Unit,
    ) {
        // Same contract as collect, but registered through registerObserverWithDiff, so the differ
        // is also closed when the observer closes.
        return suspendCancellableCoroutine { continuation ->
            val observer =
                registerObserverWithDiff(query, arguments, eventHandler, { continuation.resumeWithException(it) }, { if (continuation.isActive) continuation.resume(Unit) })
            continuation.invokeOnCancellation { observer.close() }
        }
    }

    public fun <T> observe(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
        transform: suspend (InternalDittoQueryResult<BaseError>) -> T,
    ): Flow<T> =
        callbackFlow {
            // collect suspends the producer until the observer closes, so close() runs only after
            // normal completion; cancelling the flow cancels collect, which closes the observer.
            try {
                collect(query, arguments) {
                    // With buffer(0) the channel is a rendezvous, so send suspends until the
                    // collector takes the value, and the observer's handler does not finish before
                    // the downstream consumer has received it.
                    send(transform(it))
                }
                close()
            } catch (t: Throwable) {
                // Handler exceptions and registration failures end the flow with that cause, so
                // the collector sees the exception.
                close(t)
            }
        }.buffer(0)

    public fun <T> observeWithDiff(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary? = null,
        transform: suspend (InternalDittoQueryResult<BaseError>, InternalDittoDiff) -> T,
    ): Flow<T> =
        callbackFlow {
            try {
                // Same producer shape as observe, with each event's diff passed to transform.
                collectWithDiff(query, arguments) { result, diff ->
                    send(transform(result, diff))
                }
                close()
            } catch (t: Throwable) {
                close(t)
            }
        }.buffer(0)

    public suspend fun <T> transaction(
        hint: String? = null,
        isReadOnly: Boolean = false,
        transactionBlock: suspend (InternalDittoTransaction<BaseError>) -> InternalDittoTransaction.Result<T>,
    ): InternalDittoTransaction.Result<T> =
        requireActive {
            // Same span setup as executeRaw: the caller's context if present, attached only while
            // the span starts.
            val context = coroutineContext[InternalDittoInstrumentationContextElement.Key]
            val implicitContext = context?.implicitContext ?: InternalDittoInstrumentation.implicitContext()
            val scope = implicitContext.attach()
            val span = try {
                startSpan("transaction", SpanKind.CLIENT, null)
            } finally {
                scope.detach()
            }

            try {
                withContext(
                    InternalDittoInstrumentationContextElement(
                        implicitContext.storeSpan(span),
                    ),
                ) {
                    // The transaction is begun inside the span context, so both starting and
                    // running it are traced under this span.
                    runTransaction(beginTransaction(hint, isReadOnly), transactionBlock)
                }
            } catch (e: CancellationException) {
                span.addEvent("cancelled")
                throw e
            } catch (e: Throwable) {
                span.recordException(e)
                span.setStatus(
                    StatusData.Error(
                        e.message,
                    ),
                )
                throw e
            } finally {
                span.end()
            }
        }

    @OptIn(UnsafeBridgeFunction::class)
    internal suspend fun beginTransaction(
        hint: String? = null,
        isReadOnly: Boolean = false,
    ): InternalDittoTransaction<BaseError> =
        suspendCoroutine<InternalDittoTransaction<BaseError>> { continuation ->
            val bridge =
                RustBridge(bridgeBeginTransaction_cptr, BeginTransactionResultHandler(continuation, this))
            bridge.performRustCall(BeginTransactionRustCall(isReadOnly, hint, this))
        }

    /**
     * Runs [block] and completes the transaction with its result; rolls the
     * transaction back if either step fails.
     */
    @JvmSynthetic
    internal suspend fun <T> runTransaction(
        transaction: InternalDittoTransaction<BaseError>,
        block: suspend (InternalDittoTransaction<BaseError>) -> InternalDittoTransaction.Result<T>,
    ): InternalDittoTransaction.Result<T> {
        // A failure in the block or in completing the transaction leads to a rollback attempt.
        try {
            val result = block(transaction)
            return transaction.complete(result)
        } catch (rollbackCause: Throwable) {
            try {
                transaction.rollback()
                throw rollbackCause
            } catch (rollbackError: Throwable) {
                rollbackError.addSuppressed(rollbackCause)
                throw rollbackError
            }
        }
    }

    private suspend fun <T> InternalDittoTransaction<BaseError>.complete(
        result: InternalDittoTransaction.Result<T>,
    ): InternalDittoTransaction.Result<T> {
        // Commit carries a value and is matched by type, while Rollback is a single object matched
        // by equality; each maps to the completion action sent to the native side.
        val action = when (result) {
            is InternalDittoTransaction.Result.Commit -> InternalDittoTransactionCompletionAction.Commit
            InternalDittoTransaction.Result.Rollback -> InternalDittoTransactionCompletionAction.Rollback
        }
        val completedResult = this.complete(action)
        // If the native completion reports an action other than the one requested, a fatal error
        // is thrown instead of returning the result.
        if (completedResult != action) {
            throw this.errorFactory.createFatalError(
                "Internal inconsistency: transaction scope can only be committed but returned without committing.",
            )
        }
        return result
    }

    /**
     * Completes the transaction with the Rollback action and returns the action the native side
     * reports.
     */
    private suspend fun InternalDittoTransaction<BaseError>.rollback(): InternalDittoTransactionCompletionAction =
        this.complete(InternalDittoTransactionCompletionAction.Rollback)

    /**
     * Uses the Copy operation, so the file at the caller's path stays in place.
     */
    @JvmOverloads
    public fun newAttachment(
        path: String,
        metadata: InternalDittoCborSerializable.Dictionary = InternalDittoCborSerializable.Dictionary(),
    ): InternalDittoAttachment<BaseError> = newAttachment(path, AttachmentFileOperation.Copy, metadata)

    @JvmOverloads
    public suspend fun newAttachment(
        inputStream: InputStream,
        metadata: InternalDittoCborSerializable.Dictionary = InternalDittoCborSerializable.Dictionary(),
    ): InternalDittoAttachment<BaseError> {
        // withContext runs its block exactly once, which lets the val be assigned inside it; the
        // blocking copy runs on the IO dispatcher.
        val tempFile: File
        withContext(Dispatchers.IO) {
            tempFile = inputStream.copyToTempFile()
        }
        // The temporary file belongs to this call alone, so Move hands it over rather than copying
        // it again.
        return newAttachment(tempFile.path, AttachmentFileOperation.Move, metadata)
    }

    /**
     * Exposed to Java under the name newAttachment; runBlocking blocks the calling thread until
     * the copy and creation finish.
     */
    @JvmName("newAttachment")
    @JvmOverloads
    public fun newAttachmentBlocking(
        inputStream: InputStream,
        metadata: InternalDittoCborSerializable.Dictionary = InternalDittoCborSerializable.Dictionary(),
    ): InternalDittoAttachment<BaseError> = runBlocking { newAttachment(inputStream, metadata) }

    /**
     * Snapshot of the child fetchers, built anew on each access like observers.
     */
    public val attachmentFetchers: Set<InternalDittoAttachmentFetcher<BaseError>> get() = children.filterIsInstance<InternalDittoAttachmentFetcher<BaseError>>().toSet()

    public suspend fun <T> fetchAttachment(
        tokenMap: Map<String, Any?>,
        onFetchProgress: suspend (downloadedBytes: ULong, totalBytes: ULong) -> Unit,
        onFetchDone: suspend (InternalDittoAttachmentFetchResult<BaseError>) -> T,
    ): T {
        // Parses the token from its map form; errorFactory reports the failure if the map is
        // malformed.
        val token = InternalDittoAttachmentToken.fromMap(errorFactory, tokenMap)
        return fetchAttachment(token, onFetchProgress, onFetchDone)
    }

    public suspend fun <T> fetchAttachment(
        token: InternalDittoAttachmentToken,
        onFetchProgress: suspend (downloadedBytes: ULong, totalBytes: ULong) -> Unit,
        onFetchDone: suspend (InternalDittoAttachmentFetchResult<BaseError>) -> T,
    ): T {
        // Same span handling as executeRaw, with the store itself passed to fetchAttachmentSpan
        // along with both callbacks.
        val context = coroutineContext[InternalDittoInstrumentationContextElement.Key]
        val implicitContext = context?.implicitContext ?: InternalDittoInstrumentation.implicitContext()
        val scope = implicitContext.attach()
        val span = try {
            startSpan("fetch attachment", SpanKind.CLIENT, null)
        } finally {
            scope.detach()
        }

        return try {
            withContext(
                InternalDittoInstrumentationContextElement(implicitContext.storeSpan(span)),
            ) {
                fetchAttachmentSpan(span, this@InternalDittoStore, token, onFetchProgress, onFetchDone) as T
            }
        } catch (e: CancellationException) {
            span.addEvent("cancelled")
            throw e
        } catch (e: Throwable) {
            span.recordException(e)
            span.setStatus(StatusData.Error(e.message))
            throw e
        } finally {
            span.end()
        }
    }

    private fun newAttachment(
        path: String,
        fileOperation: AttachmentFileOperation,
        metadata: InternalDittoCborSerializable.Dictionary = InternalDittoCborSerializable.Dictionary(),
    ): InternalDittoAttachment<BaseError> {
        // The span starts from whatever context is current, without looking up the coroutine's
        // instrumentation element; it is then stored in the implicit context and attached around
        // the native call.
        val span = startSpan("create attachment", SpanKind.CLIENT, null)
        return try {
            val scope = InternalDittoInstrumentation.implicitContext().storeSpan(span).attach()
            try {
                memScoped {
                    // Allocated in the memScoped arena and filled in by the native call through
                    // its pointer; it is freed when the block ends.
                    val att = alloc<CAttachment>()
                    val result = dittoHandle.withHandle {
                        ditto_new_attachment_from_file(it, path, fileOperation, att.ptr)
                    }
                    when (result) {
                        // Code 0 means success: the id bytes and length are read while the struct
                        // is still allocated, and the attachment is created as a child of root.
                        0 -> {
                            val idBytes = att.id.consumeToUByteArray()
                            val length = att.len
                            root.createChild(NewAttachmentFactory(idBytes, length, metadata, att))
                        }
                        // Codes 2 and 3 map to fixed reasons; any other nonzero code adds the
                        // native side's last error message to the reason text.
                        2 -> throw errorFactory.createError(
                            InternalDittoErrorReason.StoreErrorReason.FailedToCreateAttachment(
                                "Failed to create attachment.",
                            ),
                        )
                        3 -> throw errorFactory.createError(
                            InternalDittoErrorReason.StoreErrorReason.AttachmentFilePermissionDenied(
                                "Attachment file permission denied.",
                            ),
                        )
                        else -> {
                            val msg = ditto_error_message()
                            throw errorFactory.createError(
                                InternalDittoErrorReason.StoreErrorReason.FailedToCreateAttachment(
                                    "Failed to create attachment: $msg.",
                                ),
                            )
                        }
                    }
                }
            } finally {
                scope.detach()
            }
        } catch(e: CancellationException) {
            throw e
        } catch(e: Throwable) {
            span.recordException(e)
            span.setStatus(StatusData.Error(e.message))
            throw e
        } finally {
            span.end()
        }
    }

    /**
     * Tag used when logging unhandled exceptions from observer event handlers.
     */
    public companion object { public const val TAG: String = "DittoStore" }
}
