/*
 * Thrown by the assert and assertionFailure helpers here when assertions are enabled.
 */
package com.talveno.internal.util

internal class AssertionError(message: String) : Error(message)
