/*
 * Runs a suspending block inside a store transaction and records tracing data on the given span.
 * Coroutine dispatcher and name go on the span first. Then the transaction begins, its activity
 * permit is acquired, the block runs and its outcome is recorded. A thrown error is recorded as a
 * rollback and rethrown. The permit is released in every case before `use` closes the transaction.
 */
package com.talveno.internal

import com.talveno.internal.error.createFatalError
import com.talveno.internal.instrumentation.recordDittoTxOutcome

import io.opentelemetry.kotlin.tracing.Span
import io.opentelemetry.kotlin.tracing.StatusData

import kotlin.Result
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName

@Suppress("TooGenericExceptionCaught")
internal suspend fun <BaseError : Throwable, T> InternalDittoStore<BaseError>.transactionWithSpanSuspending(
    span: Span,
    hint: String,
    isReadOnly: Boolean,
    transactionBlock: suspend (InternalDittoTransaction<BaseError>) -> InternalDittoTransaction.Result<T>,
): InternalDittoTransaction.Result<T> {
    // Attributes are only computed for a recording span, so a non-recording span skips these
    // context lookups.
    if (span.isRecording()) {
        span.setStringAttribute("coroutine.dispatcher", coroutineContext[ContinuationInterceptor].toString())
        coroutineContext[CoroutineName]?.let { coroutineName ->
            span.setStringAttribute("coroutine.name", coroutineName.name)
        }
    }
    return beginTransaction(hint, isReadOnly)
        .use { transaction ->
            // The transaction must stay active while the block runs.
            if (!transaction.activityPermitTracking.acquireIfActive()) {
                throw transaction.errorFactory.createFatalError("Resource $transaction is not active, cannot proceed! Current state is ${transaction.activityPermitTracking.state}")
            }
            try {
                runTransaction(transaction, transactionBlock)
                    .also { result ->
                        span.recordDittoTxOutcome(result)
                    }
            } catch (e: Throwable) {
                // A block that throws counts as a rollback on the span, and the same exception
                // then propagates.
                span.recordDittoTxOutcome(InternalDittoTransaction.Result.Rollback)
                throw e
            } finally {
                transaction.activityPermitTracking.release()
            }
        }.also { result ->
            val value: Any? = result
            // Only a kotlin Result holding an exception sets the span's error status; the returned
            // value passes through unchanged.
            if (value is Result<*>) {
                value.exceptionOrNull()?.let { error ->
                    span.setStatus(StatusData.Error(error.message))
                }
            }
        }
}
