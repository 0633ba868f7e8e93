/*
 * Exposes native presence-graph updates as a Kotlin flow, and keeps the native callback registered
 * only while that flow has collectors. When the subscriber count goes from zero to positive, start
 * registers the callback and then pulls the current graph. When it drops back to zero, stop clears
 * the callback. Pushed and pulled graph JSON both pass through onPresenceUpdate, which decodes it
 * and emits it on the shared flow. Closing emits null, which observableGraph treats as the end of
 * the stream.
 */
package com.talveno.internal

import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.ditto_clear_presence_v3_callback
import com.talveno.dittoffi.ditto_presence_v3
import com.talveno.dittoffi.ditto_register_presence_callback_v3
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.serialization.decodeValueFromJSON
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.tryWithHandle
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.internal.util.ffi.bridgeOptionalStringToUnitCall_cptr
import com.talveno.internal.util.isAssertEnabled
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.toKString
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

internal class InternalPresenceCallbacks<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer) {

    /** A mutable flow to send graph updates */
    private val mutableObservableGraph =
        MutableSharedFlow<InternalDittoPresenceGraph?>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * distinctUntilChanged makes start and stop run only on transitions. For example, subscriber
     * counts 0→1→2→1→0 map to false, true, true, true, false, which gives one start and one stop.
     */
    init {
        // Monitor the subscription count and observe new graphs when it is > 0
        coroutineScope.launch {
            mutableObservableGraph.subscriptionCount.map { it > 0 }.distinctUntilChanged().collect { shouldObserveGraphChanges ->
                if (shouldObserveGraphChanges) {
                    start()
                    InternalDittoLog.d(TAG, "Presence callbacks started")
                } else {
                    stop()
                    InternalDittoLog.d(TAG, "Presence callbacks stopped")
                }
            }
        }
    }

    /** A flow for receiving updates to the presence graph. */
    internal val observableGraph = mutableObservableGraph.takeWhile { it != null }.filterNotNull()

    /** Starts observing presence graph changes. */
    @PublishedApi
    internal fun start() {
        // The callback is registered before the current graph is requested, so a new collector
        // gets a graph at once instead of waiting for the next change.
        dittoHandle.tryWithHandle { handle ->
            register(handle)
            InternalDittoLog.d(TAG, "Internal presence callbacks are connected.")

            // Get current presence graph.
            requestUpdate(handle)
        }
    }

    /** Stops observing graph changes */
    internal fun stop() {
        dittoHandle.tryWithHandle { handle ->
            ditto_clear_presence_v3_callback(handle)
            InternalDittoLog.d(TAG, "Internal presence callbacks are disconnected.")
        }
    }

    /**
     * The native callback is cleared before null is emitted, so no pushed graph can follow it. The
     * takeWhile in observableGraph then completes every collector.
     */
    override fun doClose() {
        stop()
        emitNewGraphWithAssertion(null)
    }

    /** Registers with the FFI for presence graph callbacks */
    private fun register(dittoHandle: CPointer<CDitto>) {
        // Each native string the callback receives is converted and handed to onPresenceUpdate,
        // the same path that requestUpdate uses.
        val bridge = RustBridge(bridgeOptionalStringToUnitCall_cptr) {
            onPresenceUpdate(it.toKString())
        }
        // The registration receives the bridge's context, retain, release and function pointers.
        bridge.performRustCallWithArc {
            ditto_register_presence_callback_v3(
                dittoHandle,
                context,
                retainFunction,
                releaseFunction,
                kotlinFunction,
            )
        }
    }

    /** Handle incoming graph updates. */
    private fun onPresenceUpdate(graphData: String) {
        val newGraph: InternalDittoPresenceGraph =
            decodeValueFromJSON(errorFactory, graphData, InternalDittoPresenceGraph.serializer())
        emitNewGraphWithAssertion(newGraph)
    }

    /** Triggers a call to retrieve an updated presence graph. */
    private fun requestUpdate(dittoHandle: CPointer<CDitto>) {
        // Reads the current graph synchronously rather than waiting for a callback.
        val presenceGraphString: String = ditto_presence_v3(dittoHandle).consumeToKString()
        onPresenceUpdate(presenceGraphString)
    }

    /**
     * With replay 0, extraBufferCapacity 1 and DROP_OLDEST, tryEmit does not suspend. A newer
     * graph replaces an undelivered older one, and with no collectors the value is simply dropped.
     */
    private fun emitNewGraphWithAssertion(newGraph: InternalDittoPresenceGraph?) {
        val success = mutableObservableGraph.tryEmit(newGraph)
        // The check runs only when isAssertEnabled. It prints the message and then throws.
        if (isAssertEnabled && !success) {
            val message = "Emitting new presence graph should always succeed because of the `mutableObservableGraph` configuration (replay = 0, buffer = 1, overflow = drop oldest)"
            println("Assertion failed - $message")
            throw com.talveno.internal.util.AssertionError(message)
        }
    }

    companion object {
        private const val TAG = "InternalPresenceCallbacks"
    }
}
