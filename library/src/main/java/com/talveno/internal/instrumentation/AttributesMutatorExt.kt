/*
 * Writes a CBOR value into OpenTelemetry attributes by flattening it into dotted keys.
 * Dictionaries recurse with each entry key appended, and arrays of one primitive type become a
 * single list attribute. Other arrays are rewritten as index-keyed dictionaries and recursed, tags
 * are unwrapped, and anything else is written as one converted value. A depth counter, raised only
 * when entering a dictionary's entries, caps the recursion and writes a truncation marker in place
 * of the value.
 */
package com.talveno.internal.instrumentation

import com.talveno.internal.serialization.InternalDittoCborSerializable
import io.opentelemetry.kotlin.attributes.AnyValue
import io.opentelemetry.kotlin.attributes.AttributesMutator
import io.opentelemetry.kotlin.attributes.setAnyValueAttribute

/**
 * Counts dictionary levels allowed: starting from key k, a value behind eight nested dictionaries
 * with keys a to h reaches depth 8 and is written only as k.a.b.c.d.e.f.g.h._truncated = true.
 */
private const val MAX_NESTING_DEPTH = 8

internal fun AttributesMutator.setCBORAttribute(key: String, value: InternalDittoCborSerializable) {
    setCBORAttribute(key, value, depth = 0)
}

private fun AttributesMutator.setCBORAttribute(key: String, value: InternalDittoCborSerializable, depth: Int) {
    if (depth >= MAX_NESTING_DEPTH) {
        setAnyValueAttribute("$key._truncated", AnyValue.BoolValue(true))
        return
    }

    when (value) {
        is InternalDittoCborSerializable.Dictionary -> value.entries.forEach { (k, v) ->
            val kStr = (k as? InternalDittoCborSerializable.Utf8String)?.value ?: k.toString()
            setCBORAttribute(key = "$key.$kStr", value = v, depth = depth + 1)
        }
        is InternalDittoCborSerializable.ArrayValue -> {
            // Homogeneity compares exact runtime classes, so [1, -1] mixes UnsignedInteger and
            // NegativeInteger and is flattened to key.0 and key.1, while [1, 2] becomes one list;
            // a flattened array recurses at the same depth, and its elements then sit one level
            // deeper.
            if (value.isHomogenousPrimitiveArray()) {
                setAnyValueAttribute(key, AnyValue.ListValue(value.map { it.toAnyValue() }))
            } else {
                // Mixed or nested arrays are flattened as dictionaries keyed by index
                setCBORAttribute(key, value.asDictionary(), depth)
            }
        }

        is InternalDittoCborSerializable.Tagged -> setCBORAttribute(key, value.value, depth)

        else -> setAnyValueAttribute(key, value.toAnyValue())
    }
}

private fun InternalDittoCborSerializable.toAnyValue(): AnyValue = when (this) {
    is InternalDittoCborSerializable.Utf8String -> AnyValue.StringValue(value)
    is InternalDittoCborSerializable.BooleanValue -> AnyValue.BoolValue(value)
    is InternalDittoCborSerializable.UnsignedInteger -> AnyValue.LongValue(value.toLong())
    is InternalDittoCborSerializable.NegativeInteger -> AnyValue.LongValue(-value.toLong())
    is InternalDittoCborSerializable.FloatValue -> AnyValue.DoubleValue(value.toDouble())
    is InternalDittoCborSerializable.DoubleValue -> AnyValue.DoubleValue(value)
    is InternalDittoCborSerializable.ByteString -> AnyValue.BytesValue(value.copyOf())
    is InternalDittoCborSerializable.ArrayValue -> AnyValue.ListValue(value.map { it.toAnyValue() })
    is InternalDittoCborSerializable.Dictionary -> AnyValue.MapValue(
        entries.associate { (k, v) ->
            val kStr = (k as? InternalDittoCborSerializable.Utf8String)?.value ?: k.toString()
            kStr to v.toAnyValue()
        },
    )

    is InternalDittoCborSerializable.NullValue -> AnyValue.NullValue
    is InternalDittoCborSerializable.Tagged -> value.toAnyValue()
}

private fun InternalDittoCborSerializable.ArrayValue.isHomogenous(): Boolean {
    if (value.isEmpty()) {
        return true
    }

    val expectedType = value.first()::class

    return value.all { it::class == expectedType }
}

/**
 * Empty arrays qualify and are written as an empty list; arrays whose first element is a nested
 * array, dictionary, null or tagged value never qualify.
 */
private fun InternalDittoCborSerializable.ArrayValue.isHomogenousPrimitiveArray(): Boolean {
    if (isEmpty()) {
        return true
    }

    if (isHomogenous().not()) {
        return false
    }

    return value.first().let {
        it is InternalDittoCborSerializable.BooleanValue ||
            it is InternalDittoCborSerializable.ByteString ||
            it is InternalDittoCborSerializable.DoubleValue ||
            it is InternalDittoCborSerializable.FloatValue ||
            it is InternalDittoCborSerializable.NegativeInteger ||
            it is InternalDittoCborSerializable.UnsignedInteger ||
            it is InternalDittoCborSerializable.Utf8String
    }
}

/**
 * Keys are the decimal index strings, so element 2 of an array under key becomes key.2 after
 * recursion.
 */
private fun InternalDittoCborSerializable.ArrayValue.asDictionary() =
    InternalDittoCborSerializable.Dictionary(
        value.mapIndexed { index, value ->
            InternalDittoCborSerializable.Utf8String(index.toString()) to value
        }.toMap(),
    )
