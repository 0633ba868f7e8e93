/*
 * Forwards each presence graph it receives into a coroutine send channel, and closes that channel
 * when the resource node is closed or cancelled.
 */
package com.talveno.internal

import com.talveno.internal.util.InternalDittoAsyncCancellable
import com.talveno.internal.util.InternalDittoResource
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking

internal class InternalDittoPresenceObserver<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDittoPresence<BaseError>>,
    channel: SendChannel<in InternalDittoPresenceGraph>
) : InternalDittoResource.Node<BaseError>(initializer), InternalDittoAsyncCancellable {
    private val _callback = channel

    internal fun onPresenceGraphChanged(graph: InternalDittoPresenceGraph) {
        // trySendBlocking blocks the calling thread while the channel has no free capacity, so a
        // slow consumer holds up whoever delivers the graph.
        _callback.trySendBlocking(graph)
    }

    override fun doClose() {
        // Closing the channel lets the receiving side end its iteration once it has drained any
        // buffered graphs.
        _callback.close()
    }

    override fun cancel() {
        // Cancellation goes through the resource's own close() rather than closing the channel
        // directly.
        close()
    }
}
