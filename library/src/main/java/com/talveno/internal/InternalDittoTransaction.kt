/*
 * Wraps a native transaction handle so Kotlin code can read its info, run queries inside it and
 * finish it, turning callback-based native calls into suspending functions. Each suspending call
 * borrows the handle through withHandle and suspends the coroutine. It then builds a RustBridge
 * whose callback resumes that coroutine with the decoded value or the mapped error. Finally it
 * passes that callback to the async native function. The handle is released through free, and
 * Result models a transaction body's outcome as a commit with a value or a rollback.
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
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.decodeDittoTransactionInfoFromCBOR
import com.talveno.internal.serialization.encodeSerializableToCBOR
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.useContents
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@OptIn(Internal::class)
public class InternalDittoTransaction<BaseError : Throwable> internal constructor(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    ffiTransaction: CPointer<dittoffi_transaction>,
) : InternalDittoResource.Node.WithCPointer<BaseError, dittoffi_transaction>(
        initializer,
        "dittoffi_transaction",
        ffiTransaction,
    ),
    InternalDittoQueryExecuting<BaseError> {

    @OptIn(ExperimentalUnsignedTypes::class)
    public val info: InternalDittoTransactionInfo
        get() {
            // The info is fetched from native code on every read, not cached, arriving as CBOR
            // bytes that are copied into a Kotlin array and decoded with errorFactory.
            val cborData = withHandle(perform = ::dittoffi_transaction_info)
            return cborData.consumeToByteArray()
                .let {
                    decodeDittoTransactionInfoFromCBOR(errorFactory, it)
                }
        }

    /**
     * Complete the transaction with the given [action]
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    public suspend fun complete(action: InternalDittoTransactionCompletionAction): InternalDittoTransactionCompletionAction =
        withHandle { transactionHandle ->
            suspendCoroutine { cont ->
                val bridge =
                    RustBridge(bridgeTransactionCompletion_cptr) { result: CValue<dittoffi_result_dittoffi_transaction_completion_action> ->
                        result.useContents {
                            // A non-null error means the native completion failed, so the
                            // coroutine is resumed with the mapped exception; otherwise the native
                            // completion action is converted back and returned.
                            val error = error
                            if (error != null) {
                                cont.resumeWithException(errorFactory.fromFfi(error))
                            } else {
                                cont.resume(success.fromFfi())
                            }
                        }
                    }
                // performRustCall supplies the context, kotlinFunction and freeFunction that make
                // up the boxed native closure, which native code invokes once the completion
                // finishes.
                bridge.performRustCall {
                    val handler =
                        BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action.cValue(
                            context,
                            kotlinFunction,
                            freeFunction,
                        )
                    // The action is converted to its native form, and the caller receives the
                    // action native code reports back rather than the one passed in.
                    dittoffi_transaction_complete_async_throws(transactionHandle, action.toFfi(), handler)
                }
            }
        }

    @OptIn(ExperimentalUnsignedTypes::class)
    public override suspend fun executeRaw(
        query: String,
        arguments: InternalDittoCborSerializable.Dictionary,
    ): InternalDittoQueryResult<BaseError> =
        withHandle { transactionHandle ->
            suspendCoroutine { cont ->
                val bridge =
                    RustBridge(bridgeTransactionExecute_cptr) { result: CValue<dittoffi_result_dittoffi_query_result_ptr> ->
                        result.useContents {
                            // completeFromNative resumes the coroutine itself, with either the
                            // query result tied to this transaction or the mapped error.
                            DqlResponseResult.completeFromNative(this@InternalDittoTransaction, errorFactory, this, cont)
                        }
                    }
                bridge.performRustCall {
                    val handler =
                        BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr.cValue(
                            context,
                            kotlinFunction,
                            freeFunction,
                        )
                    // Native allocations made inside this block, such as the CBOR-encoded argument
                    // array, are tied to its scope and released when the block ends.
                    memScoped {
                        dittoffi_transaction_execute_async_throws(
                            transactionHandle,
                            query,
                            encodeSerializableToCBOR(arguments).toUnsignedDynamicArrayAllocCValue(),
                            handler,
                        )
                    }
                }
            }
        }

    /**
     * Releases the native transaction, after which the pointer must not be used again.
     */
    override fun free(pointer: CPointer<dittoffi_transaction>) {
        dittoffi_transaction_free(pointer);
    }

    /**
     * Commit carries the value produced by a transaction body, while Rollback carries none and
     * fits any Result type as Result<Nothing>.
     */
    public sealed interface Result<out T> {
        public data class Commit<T>(val value: T) : Result<T>

        public data object Rollback : Result<Nothing>
    }
}
