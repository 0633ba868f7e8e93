/*
 * Pairs an internal query result with a no-argument callback, signalNext, carried alongside it.
 */
package com.talveno.internal

internal data class DittoQueryResultWithNextSignal<BaseError : Throwable>(
    val result: InternalDittoQueryResult<BaseError>,
    val signalNext: () -> Unit
)
