package com.talveno.internal

import kotlinx.coroutines.CompletableDeferred

/**
 * Invoked for every commit to the live query result.
 * This is done by waiting for the user-provided event handler to complete, closing the query result
 * and then invoking [InternalDittoSignalNext.call]. If any error occurs during this process, it is
 * passed to `onEventHandlerException` and the store observer is closed.
 *
 * The signal-next handle is closed in every case.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun <BaseError : Throwable> registerObserverRustBridgeHandler(
    eventHandler: suspend (result: InternalDittoQueryResult<BaseError>) -> Unit,
    queryResult: InternalDittoQueryResult<BaseError>,
    signalNext: InternalDittoSignalNext<BaseError>,
    onEventHandlerException: (Throwable) -> Unit,
    storeObserverDeferred: CompletableDeferred<InternalDittoStoreObserver<BaseError>>,
) {
    try {
        // The result is closed even if the handler throws, and the next signal is sent only after
        // the handler finished and the result was closed.
        try {
            eventHandler.invoke(queryResult)
        } finally {
            queryResult.close()
        }
        signalNext.call()
    } catch (t: Throwable) {
        try {
            onEventHandlerException.invoke(t)
        } finally {
            // This runs even if the exception callback throws, and await suspends until the
            // observer has been supplied.
            storeObserverDeferred.await().close()
        }
    } finally {
        signalNext.close()
    }
}
