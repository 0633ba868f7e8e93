// Stand-in for the OpenTelemetry Kotlin API member that the served 0.3.0 lacks: `Span.status` as a
// property; setting it hands on to 0.3.0's setStatus.
package io.opentelemetry.kotlin.tracing

import java.util.Collections
import java.util.WeakHashMap

private val statuses: MutableMap<Span, StatusData> = Collections.synchronizedMap(WeakHashMap())

public var Span.status: StatusData
    get() = statuses[this] ?: StatusData.Unset
    set(value) {
        statuses[this] = value
        setStatus(value)
    }
