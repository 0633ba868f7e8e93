package com.talveno.internal.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from serialized input fall back to these defaults, so an empty object decodes to
 * 5000 retry interval and no servers.
 */
@Serializable
data class InternalDittoConnect(
    // Every field has a default value, so the class also gets a no-args constructor.
    @SerialName("tcp_servers") val tcpServers: Set<String> = setOf(),
    @SerialName("websocket_urls") val websocketUrls: Set<String> = setOf(),
    @SerialName("retry_interval") val retryIntervalMs: Long = 5000,
) {

    // Mutable copy of a config that can be edited and turned back into an InternalDittoConnect.
    class Builder(
        var tcpServers: MutableSet<String>,
        var websocketUrls: MutableSet<String>,
        var retryIntervalMs: Long,
    ) {
        /**
         * Sets are copied, so editing the builder never changes the source config.
         */
        constructor(config: InternalDittoConnect) : this(
            tcpServers = config.tcpServers.toMutableSet(),
            websocketUrls = config.websocketUrls.toMutableSet(),
            retryIntervalMs = config.retryIntervalMs,
        )

        internal fun build(): InternalDittoConnect {
            // toSet copies again, so later builder edits don't reach the built config.
            return InternalDittoConnect(
                tcpServers = tcpServers.toSet(),
                websocketUrls = websocketUrls.toSet(),
                retryIntervalMs = retryIntervalMs,
            )
        }
    }

}
