package com.talveno.internal.util

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * [callbackFlow] equivalent that takes an [InternalDittoResource] as the result of the [block],
 * the [element][Element] type, and handles a few things for the Ditto SDK:
 *
 * 1. It closes the resource when the Flow terminates.
 * 2. If it encounters an error during [block] it will close the Flow with that error.
 */
fun <Element, BaseError: Throwable> resourceClosingCallbackFlow(
    block: ProducerScope<Element>.() -> InternalDittoResource<BaseError>,
): Flow<Element> =
    callbackFlow {
        // If block throws, no resource exists, so the flow is closed with that error and nothing
        // is released.
        val resource = try {
            block()
        } catch (t: Throwable) {
            close(t)
            return@callbackFlow
        }
        // Suspends until the channel closes or the collector cancels, then closes the resource
        // once.
        awaitClose {
            resource.close()
        }
    }
