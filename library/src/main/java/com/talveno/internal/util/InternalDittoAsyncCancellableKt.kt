@file:JvmName("InternalDittoAsyncCancellableKt")

package com.talveno.internal.util

/**
 * Creates an [InternalDittoAsyncCancellable] that closes [resource] when cancelled.
 */
@InternalDittoThreadSafeApi
@Suppress("FunctionName")
fun InternalDittoAsyncCancellable(resource: InternalDittoResource<*>): InternalDittoAsyncCancellable =
    InternalDittoAsyncCancellable { resource.close() }

/**
 * Converts [this] [InternalDittoResource] into an [InternalDittoAsyncCancellable].
 */
@InternalDittoThreadSafeApi
fun InternalDittoResource<*>.asCancellable(): InternalDittoAsyncCancellable {
    // Each cancel() call forwards to close() on this resource; the wrapper keeps no state of its
    // own.
    return InternalDittoAsyncCancellable(this)
}
