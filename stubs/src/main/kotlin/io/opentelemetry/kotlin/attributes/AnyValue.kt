// Stand-in for the OpenTelemetry Kotlin API members that the served 0.3.0 lacks: the AnyValue
// attribute type and setAnyValueAttribute, handed on to the typed setters 0.3.0 has.
package io.opentelemetry.kotlin.attributes

public sealed class AnyValue {
    public data class StringValue(val value: String) : AnyValue()
    public data class BoolValue(val value: Boolean) : AnyValue()
    public data class LongValue(val value: Long) : AnyValue()
    public data class DoubleValue(val value: Double) : AnyValue()
    public class BytesValue(public val value: UByteArray) : AnyValue()
    public data class ListValue(val value: List<AnyValue>) : AnyValue()
    public data class MapValue(val value: Map<String, AnyValue>) : AnyValue()
    public data object NullValue : AnyValue()
}

public fun AttributesMutator.setAnyValueAttribute(key: String, value: AnyValue) {
    // OpenTelemetry's AnyValue model keeps bytes and maps as kinds of their own, but this stub
    // stores bytes as a list of longs, writes each map entry as its own key.subkey attribute, and
    // drops null.
    when (value) {
        is AnyValue.StringValue -> setStringAttribute(key, value.value)
        is AnyValue.BoolValue -> setBooleanAttribute(key, value.value)
        is AnyValue.LongValue -> setLongAttribute(key, value.value)
        is AnyValue.DoubleValue -> setDoubleAttribute(key, value.value)
        is AnyValue.BytesValue -> setLongListAttribute(key, value.value.map { it.toLong() })
        is AnyValue.MapValue -> value.value.forEach { (k, v) -> setAnyValueAttribute("$key.$k", v) }
        is AnyValue.NullValue -> Unit
        is AnyValue.ListValue -> {
            val items = value.value
            when {
                items.all { it is AnyValue.BoolValue } -> setBooleanListAttribute(key, items.map { (it as AnyValue.BoolValue).value })
                items.all { it is AnyValue.LongValue } -> setLongListAttribute(key, items.map { (it as AnyValue.LongValue).value })
                items.all { it is AnyValue.DoubleValue } -> setDoubleListAttribute(key, items.map { (it as AnyValue.DoubleValue).value })
                else -> setStringListAttribute(key, items.map { (it as? AnyValue.StringValue)?.value ?: it.toString() })
            }
        }
    }
}
