package com.talveno.internal.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without a SerialName keep their Kotlin name on the wire. When decoding, any section
 * or field that is absent takes the default declared here.
 */
@Serializable
internal data class InternalDittoTransportConfig(
    @SerialName("peer_to_peer")
    val peerToPeer: PeerToPeer = PeerToPeer(),

    val connect: Connect = Connect(),

    val listen: Listen = Listen(),

    val global: Global = Global()
) {
    /**
     * Returns a new config and leaves this one unchanged. Every section is copied into a builder,
     * edited, and rebuilt, so fields the block does not touch keep their current values.
     */
    internal fun withChanges(builder: Builder.() -> Unit): InternalDittoTransportConfig =
        Builder(this).apply(builder).build()

    companion object {
        // Lets callers write InternalDittoTransportConfig { ... }, which starts from the
        // all-default config rather than from an existing one.
        operator fun invoke(builder: Builder.() -> Unit): InternalDittoTransportConfig =
            Builder(InternalDittoTransportConfig()).apply(builder).build()
    }

    @Serializable
    internal data class PeerToPeer(
        @SerialName("bluetooth_le")
        val bluetoothLe: BluetoothLE = BluetoothLE(),

        val lan: Lan = Lan(),

        @SerialName("wifi_aware")
        val wifiAware: WifiAware = WifiAware()
    ) {
        /**
         * A null power or interval is serialized as null, which leaves the default advertisement
         * setting in force, as the builder documents.
         */
        @Serializable
        internal data class BluetoothLE(
            val enabled: Boolean = false,

            @SerialName("advertisement_power")
            val advertisementPower: InternalDittoAdvertisementPower? = null,

            @SerialName("advertisement_interval")
            val advertisementInterval: InternalDittoAdvertisementFrequency? = null,
        ) {
            /**
             * Mutable mirror of BluetoothLE. The internal constructor copies a config in, and
             * build() produces a new immutable value.
             */
            class Builder(
                /**
                 * Enables or disables Bluetooth LE transport for both incoming and
                 * outgoing connections.
                 */
                var enabled: Boolean,

                /**
                 * Sets the Radio power level to use for Bluetooth LE advertisement.
                 *
                 * If no value is provided, the default advertisement power is used.
                 */
                var advertisementPower: InternalDittoAdvertisementPower?,

                /**
                 * Sets the interval for Bluetooth LE advertisement.
                 *
                 * If no value is provided, the default advertisement interval is used.
                 */
                var advertisementInterval: InternalDittoAdvertisementFrequency?
            ) {
                internal constructor(config: BluetoothLE) : this(
                    enabled = config.enabled,
                    advertisementPower = config.advertisementPower,
                    advertisementInterval = config.advertisementInterval
                )

                internal fun build(): BluetoothLE = BluetoothLE(
                    enabled = enabled,
                    advertisementPower = advertisementPower,
                    advertisementInterval = advertisementInterval
                )
            }
        }

        /**
         * LAN is off by default, but mDNS and multicast default to true. Enabling LAN without
         * changing anything else therefore turns on both.
         */
        @Serializable
        internal data class Lan(
            val enabled: Boolean = false,

            @SerialName("mdns_enabled")
            val mdnsEnabled: Boolean = true,

            @SerialName("multicast_enabled")
            val multicastEnabled: Boolean = true
        ) {
            class Builder(
                /**
                 * Enables or disables LAN transport for both incoming and outgoing
                 * connections.
                 */
                var enabled: Boolean,

                /**
                 * Enables or disables Multicast DNS service for Local Area Network
                 * (LAN) transport.
                 */
                var mdnsEnabled: Boolean,

                /**
                 * Enables or disables UDP Multicast in the Local Area Network
                 * (LAN) Transport.
                 */
                var multicastEnabled: Boolean
            ) {
                internal constructor(config: Lan) : this(
                    enabled = config.enabled,
                    mdnsEnabled = config.mdnsEnabled,
                    multicastEnabled = config.multicastEnabled
                )

                internal fun build(): Lan = Lan(
                    enabled = enabled,
                    mdnsEnabled = mdnsEnabled,
                    multicastEnabled = multicastEnabled
                )
            }
        }

        @Serializable
        internal data class WifiAware(
            val enabled: Boolean = false
        ) {
            class Builder(
                /**
                 * Enables Wi-Fi Aware for both incoming and outgoing connections.
                 */
                var enabled: Boolean
            ) {
                internal constructor(config: WifiAware) : this(
                    enabled = config.enabled
                )

                internal fun build(): WifiAware = WifiAware(
                    enabled = enabled
                )
            }
        }

        /**
         * Holds one mutable builder per transport. Reassigning a property replaces that whole
         * transport's settings, while the block helpers edit it in place.
         */
        class Builder(
            /**
             * Bluetooth LE configurations for both incoming and outgoing
             * connections.
             */
            var bluetoothLe: BluetoothLE.Builder,

            /**
             * Local area network (LAN) configurations for both incoming and
             * outgoing connections.
             */
            var lan: Lan.Builder,

            /**
             * Wi-Fi Aware configurations for both incoming and outgoing connections.
             */
            var wifiAware: WifiAware.Builder
        ) {
            internal constructor(config: PeerToPeer) : this(
                bluetoothLe = BluetoothLE.Builder(config.bluetoothLe),
                lan = Lan.Builder(config.lan),
                wifiAware = WifiAware.Builder(config.wifiAware)
            )

            internal fun build(): PeerToPeer = PeerToPeer(
                bluetoothLe = bluetoothLe.build(),
                lan = lan.build(),
                wifiAware = wifiAware.build()
            )

            /**
             * The block gets the existing builder as its argument (it), not as a receiver. Its
             * changes land in this builder and show up at the next build().
             */
            inline fun bluetoothLe(block: (BluetoothLE.Builder) -> Unit) = block(bluetoothLe)

            inline fun lan(block: (Lan.Builder) -> Unit) = block(lan)

            inline fun wifiAware(block: (WifiAware.Builder) -> Unit) = block(wifiAware)
        }
    }

    /**
     * Both listeners are disabled by default, so a device accepts no TCP or HTTP connections
     * unless one is enabled.
     */
    @Serializable
    internal data class Listen(
        val tcp: TcpConfig = TcpConfig(),

        val http: HttpConfig = HttpConfig()
    ) {
        /**
         * The default "[::]" binds every interface, per the builder docs. Port 4040 is used only
         * once enabled is true.
         */
        @Serializable
        internal data class TcpConfig(
            val enabled: Boolean = false,

            @SerialName("interface_ip")
            val interfaceIp: String = "[::]",

            val port: Int = 4040
        ) {
            class Builder(
                /**
                 * Enables TCP server mode, making the device listen for incoming
                 * TCP connections.
                 */
                var enabled: Boolean,

                /**
                 * TCP network interface IP to use. Defaults to all network
                 * interfaces ( "[::]" ).
                 */
                var interfaceIp: String,

                /**
                 * TCP network port to listen on, if TCP server mode is enabled.
                 */
                var port: Int
            ) {
                internal constructor(config: TcpConfig) : this(
                    enabled = config.enabled,
                    interfaceIp = config.interfaceIp,
                    port = config.port
                )

                internal fun build(): TcpConfig = TcpConfig(
                    enabled = enabled,
                    interfaceIp = interfaceIp,
                    port = port
                )
            }
        }

        /**
         * The TLS paths default to null. Port 80 is the default whether or not a key and
         * certificate path are set.
         */
        @Serializable
        internal data class HttpConfig(
            val enabled: Boolean = false,

            @SerialName("interface_ip")
            val interfaceIp: String = "[::]",

            val port: Int = 80,

            @SerialName("websocket_sync")
            val websocketSync: Boolean = false,

            @SerialName("tls_key_path")
            val tlsKeyPath: String? = null,

            @SerialName("tls_certificate_path")
            val tlsCertificatePath: String? = null
        ) {
            class Builder(
                /**
                 * Enables HTTP server mode, allowing the device to
                 * listen for incoming HTTP/WS connections.
                 */
                var enabled: Boolean,

                /**
                 * HTTP network interface IP to use. Defaults to all network
                 * interfaces ( "[::]" ).
                 */
                var interfaceIp: String,

                /**
                 * HTTP network port to listen on, if HTTP server mode is enabled.
                 */
                var port: Int,

                /**
                 * Enable WebSocket server in the HTTP server, so that incoming
                 * WebSocket connections can be used for syncing.
                 */
                var websocketSync: Boolean,

                /**
                 * TLS key for the HTTPS and secure WebSocket server.
                 */
                var tlsKeyPath: String?,

                /**
                 * TLS certificate chain for the HTTPS and secure WebSocket server.
                 */
                var tlsCertificatePath: String?
            ) {
                internal constructor(config: HttpConfig) : this(
                    enabled = config.enabled,
                    interfaceIp = config.interfaceIp,
                    port = config.port,
                    websocketSync = config.websocketSync,
                    tlsKeyPath = config.tlsKeyPath,
                    tlsCertificatePath = config.tlsCertificatePath
                )

                internal fun build(): HttpConfig = HttpConfig(
                    enabled = enabled,
                    interfaceIp = interfaceIp,
                    port = port,
                    websocketSync = websocketSync,
                    tlsKeyPath = tlsKeyPath,
                    tlsCertificatePath = tlsCertificatePath
                )
            }
        }

        class Builder(
            /**
             * The TCP Server connection listener configuration.
             *
             * @see TcpConfig
             */
            var tcp: TcpConfig.Builder,

            /**
             * The HTTP Server connection listener configuration.
             *
             * @see HttpConfig
             */
            var http: HttpConfig.Builder
        ) {
            internal constructor(config: Listen) : this(
                tcp = TcpConfig.Builder(config.tcp),
                http = HttpConfig.Builder(config.http)
            )

            internal fun build(): Listen = Listen(
                tcp = tcp.build(),
                http = http.build()
            )

            inline fun tcp(block: (TcpConfig.Builder) -> Unit) = block(tcp)

            inline fun http(block: (HttpConfig.Builder) -> Unit) = block(http)
        }
    }

    /**
     * The retry interval is in milliseconds but is serialized as "retry_interval". The default of
     * 5000 is 5 seconds.
     */
    @Serializable
    internal data class Connect(
        @SerialName("tcp_servers")
        val tcpServers: Set<String> = emptySet(),

        @SerialName("websocket_urls")
        val websocketUrls: Set<String> = emptySet(),

        @SerialName("retry_interval")
        val retryIntervalMs: Long = 5000
    ) {
        class Builder(
            /**
             * TCP servers to connect to via client mode. Each TCP server address
             * must be prefixed with protocol and suffixed with the port of the server.
             */
            var tcpServers: MutableSet<String>,

            /**
             * WebSocket URLs to connect to via client mode.
             *
             * **Note:** Provided value must be prefixed with 'ws' or 'wss' (indicating
             * plain connection or TLS connection respectively)
             */
            var websocketUrls: MutableSet<String>,

            /**
             * Interval at which the connection state is checked once a connection
             * is established, and how quickly a dropped connection is retried.
             * Default value is `5000` (every 5 seconds)
             */
            var retryIntervalMs: Long
        ) {
            /**
             * toMutableSet makes fresh sets, so adding or removing addresses in the builder never
             * changes the source config's sets.
             */
            internal constructor(config: Connect) : this(
                tcpServers = config.tcpServers.toMutableSet(),
                websocketUrls = config.websocketUrls.toMutableSet(),
                retryIntervalMs = config.retryIntervalMs
            )

            /**
             * toSet copies the builder's sets, so editing the builder after build() does not
             * change the returned Connect.
             */
            internal fun build(): Connect = Connect(
                tcpServers = tcpServers.toSet(),
                websocketUrls = websocketUrls.toSet(),
                retryIntervalMs = retryIntervalMs
            )
        }
    }

    /**
     * Both values default to 0u: sync group 0, and no preferred route.
     */
    @Serializable
    internal data class Global(
        @SerialName("sync_group")
        val syncGroup: UInt = 0u,

        @SerialName("routing_hint")
        val routingHint: UInt = NO_PREFERRED_ROUTE_HINT.toUInt()
    ) {
        companion object {
            /**
             * Kept as an Int constant and converted with toUInt where it is stored. 0 becomes 0u.
             */
            const val NO_PREFERRED_ROUTE_HINT = 0
        }

        class Builder(
            /**
             * Sync group identifier. Endpoints that are in the same sync group have
             * more lenient requirements for establishing a link.
             */
            var syncGroup: UInt,

            /**
             * Optional "preferred route" hint used to group peers when deciding
             * whether an outgoing connection should be established.
             *
             * `0` is a special value that signifies **no preferred route**.
             */
            var routingHint: UInt
        ) {
            internal constructor(config: Global) : this(
                syncGroup = config.syncGroup,
                routingHint = config.routingHint
            )

            internal fun build(): Global = Global(
                syncGroup = syncGroup,
                routingHint = routingHint
            )
        }
    }

    class Builder(
        /**
         * P2P Configurations e.g Bluetooth, LAN, WiFi
         */
        var peerToPeer: PeerToPeer.Builder,

        /**
         * Configuration for outgoing connections to TCP servers and
         * WebSocket URLs.
         */
        var connect: Connect.Builder,

        /**
         * Listening configurations for various types of network interfaces
         */
        var listen: Listen.Builder,

        /**
         * Global transport configuration to affect all incoming and outgoing
         * connections.
         */
        var global: Global.Builder
    ) {

        /**
         * Copies every section into a fresh builder tree. This is what lets withChanges edit
         * without touching the original.
         */
        constructor(config: InternalDittoTransportConfig) : this(
            peerToPeer = PeerToPeer.Builder(config.peerToPeer),
            connect = Connect.Builder(config.connect),
            listen = Listen.Builder(config.listen),
            global = Global.Builder(config.global)
        )

        /**
         * Builds each section independently, and the result shares no mutable state with this
         * builder.
         */
        fun build(): InternalDittoTransportConfig = InternalDittoTransportConfig(
            peerToPeer = peerToPeer.build(),
            connect = connect.build(),
            listen = listen.build(),
            global = global.build()
        )

        /**
         * Only the three enabled flags change. BLE advertisement settings, the mDNS and multicast
         * flags, and the listen, connect and global sections keep whatever values they already
         * had.
         */
        internal fun enableAllPeerToPeer() {
            peerToPeer.apply {
                bluetoothLe.enabled = true
                lan.enabled = true
                wifiAware.enabled = true
            }
        }

        inline fun peerToPeer(block: (PeerToPeer.Builder) -> Unit) = block(peerToPeer)

        inline fun connect(block: (Connect.Builder) -> Unit) = block(connect)

        inline fun listen(block: (Listen.Builder) -> Unit) = block(listen)

        inline fun global(block: (Global.Builder) -> Unit) = block(global)
    }
}
