/*
 * Runs a DQL statement against the native store while tracing it on an OpenTelemetry span. The
 * span first gets coroutine attributes and the query, then the arguments are CBOR-encoded and
 * passed to the native executor, and DqlResponseResult.completeFromNative resumes the suspended
 * coroutine. After that, the result is recorded on the span and returned.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_try_exec_statement
import com.talveno.dittoffi.memScoped
import com.talveno.internal.instrumentation.recordDQL
import com.talveno.internal.instrumentation.recordDittoQueryResult
import com.talveno.internal.serialization.InternalDittoCborSerializable
import com.talveno.internal.serialization.encodeSerializableToCBOR
import com.talveno.kotlinx.cinterop.useContents

import io.opentelemetry.kotlin.tracing.Span
import io.opentelemetry.kotlin.tracing.StatusData
import io.opentelemetry.kotlin.tracing.status

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun <BaseError : Throwable> InternalDittoStore<BaseError>.executeRawWithSpan(
    span: Span,
    query: String,
    arguments: InternalDittoCborSerializable.Dictionary
): InternalDittoQueryResult<BaseError> {
    // The coroutine attributes are only computed when the span records. Without a dispatcher, the
    // attribute is the string "null".
    if (span.isRecording()) {
        span.setStringAttribute("coroutine.dispatcher", currentCoroutineContext()[ContinuationInterceptor].toString())
        currentCoroutineContext()[CoroutineName]?.let {
            span.setStringAttribute("coroutine.name", it.name)
        }
    }
    // Recorded before execution, so the query and arguments are already on the span if execution
    // later throws.
    span.recordDQL(query, arguments)
    // Suspends until completeFromNative resumes the continuation with either a value or an error.
    val result = suspendCoroutine<InternalDittoQueryResult<BaseError>> { continuation ->
        requireDittoHandle { dittoHandle ->
            val rustCall = memScoped {
                // The encoded buffer is allocated in this memScoped block, so the native call must
                // run inside it; only the returned struct value leaves the scope.
                val argsCbor = encodeSerializableToCBOR(arguments)
                dittoffi_try_exec_statement(dittoHandle, query, argsCbor.toUnsignedDynamicArrayAllocCValue())
            }
            rustCall.useContents {
                DqlResponseResult.completeFromNative(
                    this@executeRawWithSpan.ditto,
                    this@executeRawWithSpan.errorFactory,
                    this,
                    continuation
                )
            }
        }
    }

    // Reached only when the continuation was resumed with a value; a resumed exception propagates
    // out of suspendCoroutine and skips this recording and the status update below.
    span.recordDittoQueryResult(result)

    // Marks the span as failed when the produced value is a failed Result
    val outcome: Any = result
    if (outcome is Result<*> && outcome.isFailure) {
        outcome.exceptionOrNull()?.let {
            span.status = StatusData.Error(it.message)
        }
    }

    return result
}
