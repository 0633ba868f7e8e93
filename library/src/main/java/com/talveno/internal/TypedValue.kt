/*
 * Reads an untyped value as a reified type, falling back when it is null or of another type.
 */
package com.talveno.internal

internal inline fun <reified T : Any> typedValue(value: Any?, default: T): T {
    return when {
        value == null ->  default
        // For example, `typedValue<String>(42, "x")` fails the instance check and returns "x".
        TypeReference.invoke<T>().typeMatches(value) -> value as T
        else -> default
    }
}

internal inline fun <reified T: Any> typedValueOrNull(value: Any?): T? {
    return when {
        value == null ->  null
        TypeReference.invoke<T>().typeMatches(value) -> value as T
        else -> null
    }
}
