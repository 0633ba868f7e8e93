/*
 * Error subclass carrying only a message, usable from inlined public code.
 */
package com.talveno.internal.util

@PublishedApi
internal class AssertionError(message: String) : Error(message)
