/*
 * Pushes each presence graph it is given into a send channel, and closes that channel when the
 * node closes; cancel goes through the same close path.
 */
package com.talveno.internal

import com.talveno.internal.util.InternalDittoAsyncCancellable
import com.talveno.internal.util.InternalDittoResource

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking

internal class InternalDittoPresenceObserver<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDittoPresence<BaseError>>,
    private val channel: SendChannel<InternalDittoPresenceGraph>,
) : InternalDittoResource.Node<BaseError>(initializer), InternalDittoAsyncCancellable {
    internal fun onPresenceGraphChanged(graph: InternalDittoPresenceGraph) {
        // Blocks the calling thread while the channel is full; the send result is ignored, so
        // nothing is raised once the channel is closed.
        channel.trySendBlocking(graph)
    }

    override fun doClose() {
        channel.close()
    }

    override fun cancel() {
        close()
    }
}
