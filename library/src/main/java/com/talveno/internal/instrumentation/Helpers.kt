package com.talveno.internal.instrumentation

import io.opentelemetry.kotlin.tracing.Span
import io.opentelemetry.kotlin.tracing.SpanKind
import io.opentelemetry.kotlin.tracing.StatusData
import io.opentelemetry.kotlin.tracing.status
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.ContinuationInterceptor

internal fun startSpan(
    name: String,
    kind: SpanKind = SpanKind.CLIENT,
    parent: Span? = null
): Span {
    // Storing the parent in a fresh context makes the new span its child; without a parent, the
    // current implicit span is used.
    if (parent != null) {
        val context = InternalDittoInstrumentation.implicitContext().storeSpan(parent)
        return context.asImplicitContext {
            InternalDittoInstrumentation.startSpan(name, kind)
        }
    } else {
        return InternalDittoInstrumentation.startSpan(name, kind)
    }
}

/**
 * Utility function for instrumenting a blocking operation with a span. The given [block] will be
 * executed within the context of the new span. After the [block] is done running, the span will
 * be ended.
 *
 * You may optionally set a [parent]. Otherwise the current span will be used.
 *
 * @param name
 *   The name of the span to start.
 * @param parent
 *   The [Span] to attach this span to. Defaults to the current span.
 * @param kind
 *   The [SpanKind] of this span. Defaults to [SpanKind.CLIENT].
 * @return
 *   [T], the return type of the [block].
 */
internal inline fun <T> withSpanBlocking(
    name: String,
    kind: SpanKind = SpanKind.CLIENT,
    parent: Span? = null,
    crossinline block: (span: Span) -> T
): T {
    val span = startSpan(name, kind, parent)
    try {
        val context = InternalDittoInstrumentation.implicitContext().storeSpan(span)
        val result = context.asImplicitContext {
            val result =
                block(span)
            (result as? Result<*>)?.exceptionOrNull()?.let {
                span.status = StatusData.Error(it.message)
            }
            result
        }
        return result
    } catch (e: Throwable) {
        // Suspend methods will fail with a CancellationException when the underlying coroutine
        // is cancelled. These aren't actually errors, so we shouldn't record them inside the span.
        if (e !is CancellationException) {
            span.recordException(e)
            span.status = StatusData.Error(e.message)
        }

        throw e

    } finally {
        // Ends the span on every path: return, failure or cancellation.
        span.end()
    }
}

internal suspend inline fun <T> withSpanSuspending(
    name: String,
    kind: SpanKind = SpanKind.CLIENT,
    parent: Span? = null,
    crossinline block: suspend (span: Span) -> T
): T {
    // Prefers the context carried by the coroutine element, so nested calls see the span stored by
    // an enclosing call at line 96; it falls back to the implicit context when no element is set.
    val implicitContext = currentCoroutineContext()
        .get(InternalDittoInstrumentationContextElement)
        ?.implicitContext
        ?: InternalDittoInstrumentation.implicitContext()

    val span = implicitContext.asImplicitContext {
        // Start span within this context
        startSpan(name, kind, parent)
    }

    try {
        // Switch context to include our Span
        val context = implicitContext.storeSpan(span)
        return withContext(InternalDittoInstrumentationContextElement(context)) {
            // Attributes are only built when the span records, which skips the dispatcher toString
            // call otherwise.
            if (span.isRecording()) {
                // Add context information
                span.setStringAttribute(
                    "coroutine.dispatcher",
                    currentCoroutineContext()[ContinuationInterceptor].toString()
                )

                currentCoroutineContext()[CoroutineName]?.let { coroutineName ->
                    span.setStringAttribute("coroutine.name", coroutineName.name)
                }

            }

            val result = block(span)
            (result as? Result<*>)?.let {
                it.exceptionOrNull()?.let { e ->
                    span.status = StatusData.Error(e.message)
                }
            }
            result
        }
    } catch (e: CancellationException) {
        span.addEvent("cancelled")
        throw e
    } catch (e: Throwable) {
        span.recordException(e)
        span.status = StatusData.Error(e.message)
        throw e
    } finally {
        span.end()
    }
}
