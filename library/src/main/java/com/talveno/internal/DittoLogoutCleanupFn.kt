/*
 * Defines a single-method hook that takes an InternalDitto of any type argument.
 */
package com.talveno.internal

interface DittoLogoutCleanupFn {
    fun cleanup(ditto: InternalDitto<*>)
}
