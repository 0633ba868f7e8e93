/*
 * Converts only `Long` or `Int` to `ULong`; any other input, including a `ULong`, yields null.
 */
package com.talveno.internal

import kotlin.reflect.KClass

internal fun KClass<ULong>.fromNumber(value: Any?): ULong? {
    return when (value) {
        is Long -> value.toULong()
        is Int -> value.toULong()
        else -> null
    }
}
