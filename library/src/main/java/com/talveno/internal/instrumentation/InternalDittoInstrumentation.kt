/*
 * Starts tracing spans through one replaceable OpenTelemetry instance and puts DQL text, query
 * results, transaction outcomes and exceptions on a span as attributes or events. The implicit
 * context is read from that instance when a span starts, so a span started inside
 * asImplicitContext gets the attached context as its parent. The coroutine element keeps such a
 * context with a coroutine.
 */
package com.talveno.internal.instrumentation

import com.talveno.internal.InternalDittoQueryResult
import com.talveno.internal.InternalDittoTransaction
import com.talveno.internal.serialization.InternalDittoCborSerializable
import io.opentelemetry.kotlin.OpenTelemetry
import io.opentelemetry.kotlin.context.Context
import io.opentelemetry.kotlin.NoopOpenTelemetry
import io.opentelemetry.kotlin.tracing.Span
import io.opentelemetry.kotlin.tracing.SpanKind
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The tracer of this layer. Spans go to the no-op OpenTelemetry implementation unless one is set.
 */
public object InternalDittoInstrumentation {
    /**
     * Read on every call below, so a new value applies to spans started after it is set.
     */
    public var openTelemetry: OpenTelemetry = NoopOpenTelemetry

    public fun implicitContext(): Context = openTelemetry.context.implicit()

    /**
     * A tracer named "com.talveno.internal" is fetched on each call, and the span's parent is
     * whatever context is implicit at that moment.
     */
    public fun startSpan(name: String, kind: SpanKind): Span =
        openTelemetry.tracerProvider.getTracer("com.talveno.internal", null, null) {}
            .startSpan(name, implicitContext(), kind, null) {}
}

/**
 * Carries the implicit context through a coroutine, across dispatcher switches.
 */
public class InternalDittoInstrumentationContextElement(
    public val implicitContext: Context,
) : AbstractCoroutineContextElement(Key) {
    public companion object Key : CoroutineContext.Key<InternalDittoInstrumentationContextElement>
}

internal fun Context.storeSpan(span: Span): Context =
    InternalDittoInstrumentation.openTelemetry.context.storeSpan(this, span)

/**
 * The scope is detached in finally, so the earlier implicit context comes back even when block
 * throws.
 */
internal inline fun <T> Context.asImplicitContext(block: () -> T): T {
    val scope = attach()
    try {
        return block()
    } finally {
        scope.detach()
    }
}

/**
 * A null message is stored as an empty string, so all three attributes are always set.
 */
internal fun Span.recordException(e: Throwable) {
    addEvent("exception", null) {
        setStringAttribute("exception.type", e.javaClass.name)
        setStringAttribute("exception.message", e.message.orEmpty())
        setStringAttribute("exception.stacktrace", e.stackTraceToString())
    }
}

internal fun Span.recordDQL(query: String, arguments: InternalDittoCborSerializable.Dictionary) {
    setStringAttribute("db.query.text", query)
    setCBORAttribute("db.query.parameter", arguments)
}

internal fun Span.recordDittoQueryResult(result: InternalDittoQueryResult<*>) {
    setLongAttribute("db.response.returned_rows", result.items.size.toLong())
    // Added only when the result has a commit id.
    result.commitId?.let { setLongAttribute("ditto.commit_id", it.toLong()) }
}

/**
 * Any result that is not a Commit is recorded as "rollback".
 */
internal fun Span.recordDittoTxOutcome(result: InternalDittoTransaction.Result<*>) {
    setStringAttribute(
        "ditto.transaction.outcome",
        if (result is InternalDittoTransaction.Result.Commit<*>) "commit" else "rollback",
    )
}
