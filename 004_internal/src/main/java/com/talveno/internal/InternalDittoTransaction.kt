/*
 * Wraps a native transaction pointer so that Kotlin coroutines can run queries in it and then
 * finish it with a completion action. Each suspending call borrows the native handle through
 * withHandle. It boxes a Kotlin callback into a RustBridge and starts a native async function. It
 * then suspends until that callback resumes the continuation with a value, or with an exception
 * built by errorFactory. Query execution runs inside a client tracing span that records the query,
 * its arguments and its result.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr
import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action
import com.talveno.dittoffi.consumeToByteArray
import com.talveno.dittoffi.dittoffi_result_dittoffi_query_result_ptr
import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_completion_action
import com.talveno.dittoffi.dittoffi_transaction_complete_async_throws
import com.talveno.dittoffi.dittoffi_transaction_execute_async_throws
import com.talveno.dittoffi.dittoffi_transaction_free
import com.talveno.dittoffi.dittoffi_transaction_info
import com.talveno.dittoffi.jvm.dittoffi_transaction
import com.talveno.dittoffi.memScoped
import com.talveno.internal.error.fromFfi
import com.talveno.internal.instrumentation.recordDQL
import com.talveno.internal.instrumentation.recordDittoQueryResult
import com.talveno.internal.instrumentation.withSpanSuspending
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeDittoTransactionInfoFromCBOR
import com.talveno.internal.serialization.encodeSerializableToCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.InternalDittoResource.Initializer
import com.talveno.internal.util.InternalDittoResource.Node
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.useContents

import io.opentelemetry.kotlin.tracing.SpanKind

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class InternalDittoTransaction<BaseError : Throwable>(
    initializer: Initializer<InternalDittoResource<BaseError>>,
    ffiTransaction: CPointer<dittoffi_transaction>,
) : Node.WithCPointer<BaseError, dittoffi_transaction>(
    initializer,
    "dittoffi_transaction",
    ffiTransaction,
),
    InternalDittoQueryExecuting<BaseError> {
    /**
     * Outcome of a transaction body: Commit holds the value to hand back, and Rollback holds none.
     */
    sealed interface Result<T> {
        data object Rollback : Result<Nothing>

        data class Commit<T>(val value: T) : Result<T>
    }

    // Resumes with the completion action reported back by the native side.
    suspend fun complete(action: InternalDittoTransactionCompletionAction): InternalDittoTransactionCompletionAction = withHandle { transactionHandle ->
        suspendCoroutine { continuation ->
            val rustBridge = RustBridge(bridgeTransactionCompletion_cptr) { result: CValue<dittoffi_result_dittoffi_transaction_completion_action> ->
                result.useContents {
                    // The error is copied to a local so that the null check smart-casts it, and
                    // success is read only when no error is present.
                    val error = error
                    if (error != null) {
                        continuation.resumeWithException(errorFactory.fromFfi(error))
                    } else {
                        continuation.resume(fromFfi(success))
                    }
                }
            }
            // Inside performRustCall, context, kotlinFunction and freeFunction come from the
            // bridge's scope and are boxed into the handler that the native call uses to report
            // its result.
            rustBridge.performRustCall {
                val handler = BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action.cValue(
                    context,
                    kotlinFunction,
                    freeFunction,
                )
                dittoffi_transaction_complete_async_throws(
                    transactionHandle,
                    action.toFfi(),
                    handler,
                )
            }
        }
    }

    override suspend fun executeRaw(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary,
    ): InternalDittoQueryResult<BaseError> = withSpanSuspending("execute query", SpanKind.CLIENT) { span ->
        span.recordDQL(query, arguments)
        // The handle is borrowed inside the span, so the span covers the whole native round trip,
        // and recordDittoQueryResult in also runs only after a successful resume; an exception
        // skips it.
        withHandle { transactionHandle ->
            suspendCoroutine<InternalDittoQueryResult<BaseError>> { continuation ->
                val rustBridge = RustBridge(bridgeTransactionExecute_cptr) { result: CValue<dittoffi_result_dittoffi_query_result_ptr> ->
                    result.useContents {
                        // Decoding the native result, whether success or error, and resuming the
                        // continuation is delegated to DqlResponseResult, which also receives this
                        // transaction and errorFactory.
                        DqlResponseResult.completeFromNative(
                            this@InternalDittoTransaction,
                            errorFactory,
                            this,
                            continuation,
                        )
                    }
                }
                rustBridge.performRustCall {
                    val handler = BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr.cValue(
                        context,
                        kotlinFunction,
                        freeFunction,
                    )
                    // memScoped bounds native allocations made while passing the query string and
                    // the CBOR-encoded arguments to this single call.
                    memScoped {
                        dittoffi_transaction_execute_async_throws(
                            transactionHandle,
                            query,
                            toUnsignedDynamicArrayAllocCValue(encodeSerializableToCBOR(arguments)),
                            handler,
                        )
                    }
                }
            }
        }.also { span.recordDittoQueryResult(it) }
    }

    val info: InternalDittoTransactionInfo
        get() {
            // Unlike the members above, this runs synchronously: the native call returns CBOR
            // bytes, which are consumed into a ByteArray and decoded with errorFactory.
            val cborData = withHandle(::dittoffi_transaction_info)
            return decodeDittoTransactionInfoFromCBOR(errorFactory, cborData.consumeToByteArray())
        }

    /**
     * Release hook of the base node, which passes the pointer straight to the native free
     * function.
     */
    override fun free(pointer: CPointer<dittoffi_transaction>) {
        dittoffi_transaction_free(pointer)
    }
}
