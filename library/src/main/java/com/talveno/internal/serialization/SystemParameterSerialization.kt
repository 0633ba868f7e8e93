/*
 * Converts a string-keyed map of system parameters to and from a CBOR dictionary, accepting only
 * strings, booleans, integers, finite numbers, lists, arrays and nested string-keyed maps.
 * Encoding first canonicalizes the Kotlin value tree, then passes the CBOR produced by
 * toCborOrThrow through the same normalizer that decoding uses. Decoding normalizes the CBOR tree
 * before turning it back into Kotlin values, so the final converter only meets accepted kinds.
 * Every rejection throws IllegalArgumentException with a path such as systemParameters.a[2].b that
 * names the offending value.
 */
package com.talveno.internal.serialization

private const val MAX_SYSTEM_PARAMETER_DEPTH = 128

/**
 * The cast to Map holds because canonicalizing a Map always yields the Map built by associate.
 * Normalizing after encoding turns any FloatValue into a DoubleValue and applies the same checks
 * as on decode.
 */
fun Map<String, Any?>.toSystemParametersCborOrThrow(): InternalDittoCborSerializable.Dictionary =
    canonicalizeSystemParameterValue(
        value = this,
        path = "systemParameters",
        depth = 0,
    ).let { canonical ->
        normalizeSystemParameterValue(
            value = (canonical as Map<*, *>).toCborOrThrow(),
            path = "systemParameters",
        ) as InternalDittoCborSerializable.Dictionary
    }

/**
 * A null dictionary decodes to an empty map rather than failing.
 */
fun InternalDittoCborSerializable?.toSystemParametersMap(): Map<String, Any?> {
    if (this == null) {
        return emptyMap()
    }

    // Normalizing first rejects nulls, byte strings, tags, non-finite numbers, out-of-range
    // negatives and non-string keys anywhere in the tree, so the key cast below cannot fail.
    val dictionary = normalizeSystemParameterValue(
        value = this,
        path = "systemParameters",
    ) as? InternalDittoCborSerializable.Dictionary
        ?: throw IllegalArgumentException("systemParameters must be an object")

    return dictionary.mapKeys { (key, _) ->
        (key as InternalDittoCborSerializable.Utf8String).value
    }.mapValues { (_, value) ->
        value.toSystemParameterValue()
    }
}

private fun canonicalizeSystemParameterValue(
    value: Any?,
    path: String,
    depth: Int,
): Any? {
    // Only containers are depth-checked, so scalars are never rejected for depth. The top-level
    // map is depth 0, which allows containers at depths 0 through 128 and throws for one at depth
    // 129.
    if (value.isSystemParameterContainer() && depth > MAX_SYSTEM_PARAMETER_DEPTH) {
        throw IllegalArgumentException("$path is too deeply nested")
    }

    return when (value) {
        // Null is rejected at every level, including map values and list elements.
        null -> throw IllegalArgumentException("$path cannot be null")

        is String,
        is Boolean,
        is UByte,
        is UInt,
        is ULong,
        is Byte,
        is Short,
        is Int,
        is Long -> value

        is UShort -> value.toULong()

        is Float -> {
            // NaN and both infinities are rejected here and again on the CBOR side.
            if (!value.isFinite()) {
                throw IllegalArgumentException("$path must be a finite number")
            }
            value.toDouble()
        }

        is Double -> {
            if (!value.isFinite()) {
                throw IllegalArgumentException("$path must be a finite number")
            }
            value
        }

        is Array<*> -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is BooleanArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is ShortArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is IntArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is LongArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is UShortArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is UIntArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is ULongArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is FloatArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is DoubleArray -> value.asList().canonicalizeSystemParameterArray(path, depth)
        is List<*> -> value.canonicalizeSystemParameterArray(path, depth)
        is Map<*, *> -> value.entries.associate { (key, nestedValue) ->
            if (key !is String) {
                // The message includes the offending key's toString, for example "systemParameters
                // contains a non-string object key: 1".
                throw IllegalArgumentException(
                    "$path contains a non-string object key: $key"
                )
            }
            // Keys are kept as given while values are canonicalized recursively, extending the
            // path, so {"a": {"b": null}} fails with "systemParameters.a.b cannot be null".
            key to key.let {
                canonicalizeSystemParameterValue(nestedValue, "$path.$it", depth + 1)
            }
        }

        else -> {
            throw IllegalArgumentException(
                "$path has unsupported value type ${value::class.qualifiedName}"
            )
        }
    }
}

/**
 * Lists the same container types the when above dispatches, so nesting limits cover every kind of
 * array as well as lists and maps.
 */
private fun Any?.isSystemParameterContainer(): Boolean =
    this is Array<*> ||
        this is BooleanArray ||
        this is ShortArray ||
        this is IntArray ||
        this is LongArray ||
        this is UShortArray ||
        this is UIntArray ||
        this is ULongArray ||
        this is FloatArray ||
        this is DoubleArray ||
        this is List<*> ||
        this is Map<*, *>

/**
 * Each element gets an indexed path and one more level of depth, so the third element of
 * systemParameters.x is reported as systemParameters.x[2].
 */
private fun List<*>.canonicalizeSystemParameterArray(
    path: String,
    depth: Int,
): List<Any?> =
    mapIndexed { index, nestedValue ->
        canonicalizeSystemParameterValue(
            value = nestedValue,
            path = "$path[$index]",
            depth = depth + 1,
        )
    }

/**
 * Validates a CBOR tree and rebuilds containers, returning a tree holding only unsigned and
 * negative integers, doubles, booleans, UTF-8 strings, arrays and string-keyed dictionaries.
 */
private fun normalizeSystemParameterValue(
    value: InternalDittoCborSerializable,
    path: String,
): InternalDittoCborSerializable =
    when (value) {
        is InternalDittoCborSerializable.UnsignedInteger,
        is InternalDittoCborSerializable.BooleanValue,
        is InternalDittoCborSerializable.Utf8String,
        -> value

        is InternalDittoCborSerializable.NegativeInteger -> {
            // The encoded value is -1 - argument, so it must fit in a signed Long.
            if (value.argument.toULong() > Long.MAX_VALUE.toULong()) {
                throw IllegalArgumentException(
                    "$path is below the minimum supported signed integer"
                )
            }
            value
        }

        is InternalDittoCborSerializable.FloatValue -> {
            if (!value.value.isFinite()) {
                throw IllegalArgumentException("$path must be a finite number")
            }
            // Widening here means no FloatValue survives normalization, which
            // toSystemParameterValue relies on.
            InternalDittoCborSerializable.DoubleValue(value.value.toDouble())
        }

        is InternalDittoCborSerializable.DoubleValue -> {
            if (!value.value.isFinite()) {
                throw IllegalArgumentException("$path must be a finite number")
            }
            value
        }

        is InternalDittoCborSerializable.ArrayValue -> {
            InternalDittoCborSerializable.ArrayValue(
                value.value.mapIndexed { index, nestedValue ->
                    normalizeSystemParameterValue(
                        nestedValue,
                        "$path[$index]",
                    )
                }
            )
        }

        is InternalDittoCborSerializable.Dictionary -> {
            // The key check runs inside mapValues, so a non-string key fails when its entry is
            // reached and keys pass through unchanged.
            InternalDittoCborSerializable.Dictionary(
                value.mapValues { (key, nestedValue) ->
                    if (key !is InternalDittoCborSerializable.Utf8String) {
                        throw IllegalArgumentException(
                            "$path contains a non-string object key: $key"
                        )
                    }
                    normalizeSystemParameterValue(
                        nestedValue,
                        "$path.${key.value}",
                    )
                }
            )
        }

        is InternalDittoCborSerializable.Tagged -> {
            // Tagged values, byte strings and nulls all throw, so none of them reach the
            // conversion below.
            throw IllegalArgumentException("$path cannot contain tagged CBOR values")
        }

        is InternalDittoCborSerializable.ByteString -> {
            throw IllegalArgumentException("$path cannot contain binary data")
        }

        is InternalDittoCborSerializable.NullValue -> {
            throw IllegalArgumentException("$path cannot be null")
        }
    }

/**
 * Expects an already normalized tree. A negative integer with argument 0 becomes -1, and one with
 * argument Long.MAX_VALUE becomes Long.MIN_VALUE. The last branch names the kinds that
 * normalization removes or rejects.
 */
private fun InternalDittoCborSerializable.toSystemParameterValue(): Any? =
    when (this) {
        is InternalDittoCborSerializable.UnsignedInteger -> value
        is InternalDittoCborSerializable.NegativeInteger -> -1 - argument.toLong()
        is InternalDittoCborSerializable.DoubleValue -> value
        is InternalDittoCborSerializable.BooleanValue -> value
        is InternalDittoCborSerializable.Utf8String -> value
        is InternalDittoCborSerializable.ArrayValue -> value.map { it.toSystemParameterValue() }
        is InternalDittoCborSerializable.Dictionary -> mapKeys { (key, _) ->
            (key as InternalDittoCborSerializable.Utf8String).value
        }.mapValues { (_, nestedValue) ->
            nestedValue.toSystemParameterValue()
        }
        is InternalDittoCborSerializable.FloatValue,
        is InternalDittoCborSerializable.ByteString,
        is InternalDittoCborSerializable.NullValue,
        is InternalDittoCborSerializable.Tagged,
        -> error("System parameter values must be normalized before conversion")
    }
