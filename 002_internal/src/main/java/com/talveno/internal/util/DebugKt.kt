@file:JvmName("DebugKt")

package com.talveno.internal.util

/**
 * Runs ditto-specific asserts only in debug builds. Useful for validating invariants and data correctness.
 *
 * For `ditto-internal` or dependant code these should throw an [AssertionError] subclass.
 */
internal fun assert(condition: Boolean) {
    // The condition is evaluated by the caller either way; only the check and the throw are
    // skipped when asserts are off.
    if (isAssertEnabled() && !condition) {
        println("Assertion failed!")
        throw AssertionError("Assertion failed!")
    }
}

/**
 * Inline with a lambda, so the message is built only when asserts are on and the condition fails.
 */
internal inline fun assert(condition: Boolean, lazyMessage: () -> String) {
    if (isAssertEnabled() && !condition) {
        val message = "Assertion failed - ${lazyMessage()}"
        println(message)
        throw AssertionError(lazyMessage())
    }
}

/**
 * Marks the current code path as a "should never happen" case, raises an assertion failure only in debug builds.
 *
 * For `ditto-internal` or dependant code these should throw an [AssertionError] subclass.
 */
internal inline fun assertionFailure(lazyMessage: () -> String) {
    // With asserts off this returns normally, so the caller's code after it still runs.
    if (isAssertEnabled()) {
        val message = "Assertion failure - ${lazyMessage()}"
        println(message)
        throw AssertionError(lazyMessage())
    }
}
