package com.talveno.internal.util

/**
 * Represents a resource that has some type of asynchronous cleanup that is run when it's cancelled.
 */
@InternalDittoThreadSafeApi
fun interface InternalDittoAsyncCancellable {
    /**
     * Cancels any async operations in this resource.
     */
    fun cancel()
}
