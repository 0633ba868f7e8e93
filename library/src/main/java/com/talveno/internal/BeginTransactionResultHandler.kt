/*
 * Bridges the native result of an asynchronous begin-transaction call back into a suspended Kotlin
 * coroutine. The handler holds the waiting continuation and the owning store, and when invoked
 * with the native result struct it resumes that continuation exactly once. An error field produces
 * an exception built by the store's error factory, and a success pointer produces a new
 * transaction created as a child of the store.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_ptr
import com.talveno.internal.error.createUnknownError
import com.talveno.internal.error.fromFfi
import com.talveno.internal.util.createChild
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.useContents

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class BeginTransactionResultHandler<BaseError : Throwable>(
    private val continuation: Continuation<InternalDittoTransaction<BaseError>>,
    private val store: InternalDittoStore<BaseError>
) : (CValue<dittoffi_result_dittoffi_transaction_ptr>) -> Unit {
    override fun invoke(result: CValue<dittoffi_result_dittoffi_transaction_ptr>) {
        result.useContents {
            // The error field is checked first, so a struct carrying both an error and a success
            // value resumes with the failure.
            val error = error
            if (error != null) {
                val failure = store.errorFactory.fromFfi(error)
                continuation.resumeWithException(failure)
                return
            }
            val success = success
            if (success != null) {
                // successfully started a transaction
                val transPtr = success

                // The raw success pointer is captured and wrapped in an InternalDittoTransaction
                // through the store's createChild.
                val internalTransaction = store.createChild { InternalDittoTransaction(it, transPtr) }

                continuation.resume(internalTransaction)
                return
            } else {
                // With neither field set, the continuation is still resumed with an unknown error
                // rather than left suspended.
                continuation.resumeWithException(
                    store.errorFactory.createUnknownError(
                        "dittoffi_result_dittoffi_transaction_ptr had neither an error nor a success value!"
                    )
                )
                return
            }
        }
    }
}
