/*
 * Assertion helpers that do nothing unless isAssertEnabled is true; a failure prints to standard
 * output, then throws AssertionError.
 */
package com.talveno.internal.util

internal fun assert(condition: Boolean) {
    if (isAssertEnabled) {
        if (!condition) {
            println("Assertion failed!")
            throw AssertionError("Assertion failed!")
        }
    }
}

internal inline fun assert(condition: Boolean, lazyMessage: () -> String) {
    if (isAssertEnabled) {
        if (!condition) {
            println("Assertion failed - ${lazyMessage()}")
            // On failure lazyMessage runs twice, once for the printed line and once for the error.
            throw AssertionError(lazyMessage())
        }
    }
}

internal inline fun assertionFailure(lazyMessage: () -> String) {
    if (isAssertEnabled) {
        println("Assertion failure - ${lazyMessage()}")
        throw AssertionError(lazyMessage())
    }
}
