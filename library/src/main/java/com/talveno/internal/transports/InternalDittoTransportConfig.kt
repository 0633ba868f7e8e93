/*
 * Models transport settings as an immutable, serializable tree. The root config holds
 * peer-to-peer, connect, listen and global sections, and each is a data class whose fields carry
 * snake_case wire names and defaults. Every section has a mutable Builder that can be seeded from
 * an existing instance, edited through nested lambda scopes, and turned into a fresh instance by
 * build(), which recurses through the child builders. Edits flow from a config through
 * Builder(config), then the caller's block, then build(), so the source value is never modified.
 * The companion invoke starts this path from an all-default config, and withChanges starts it from
 * the current one.
 */
package com.talveno.internal.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding,
 * and a partial document fills absent sections with their defaults.
 */
@Serializable
data class InternalDittoTransportConfig(
    @SerialName("peer_to_peer")
    val peerToPeer: InternalDittoTransportConfig.PeerToPeer = PeerToPeer(),
    val connect: InternalDittoTransportConfig.Connect = Connect(),
    val listen: InternalDittoTransportConfig.Listen = Listen(),
    val global: InternalDittoTransportConfig.Global = Global(),
) {
    /**
     * routingHint defaults to NO_PREFERRED_ROUTE_HINT converted with toUInt(), so 0 becomes 0u,
     * the same as the syncGroup default.
     */
    @Serializable
    data class Global(
        @SerialName("sync_group")
        val syncGroup: UInt = 0u,
        @SerialName("routing_hint")
        val routingHint: UInt = NO_PREFERRED_ROUTE_HINT.toUInt(),
    ) {
        companion object {
            /**
             * Declared as Int so it can be const; comparing it with the UInt routingHint needs a
             * conversion, as the default above does.
             */
            const val NO_PREFERRED_ROUTE_HINT = 0
        }
        class Builder(
            var syncGroup: UInt,
            var routingHint: UInt,
        ) {
            constructor(config: Global) : this(config.syncGroup, config.routingHint)
            /**
             * build is internal, so only code in this module turns a builder into a config; the
             * root build, invoke and withChanges reach it through the child builders.
             */
            internal fun build(): Global = Global(
                syncGroup = syncGroup,
                routingHint = routingHint,
            )
        }
    }

    @Serializable
    data class Listen(
        val tcp: TcpConfig = TcpConfig(),
        val http: HttpConfig = HttpConfig(),
    ) {
        /**
         * Holds child builders rather than values, so tcp {} and http {} edits accumulate in place
         * until build() runs.
         */
        class Builder {
            var tcp: TcpConfig.Builder
            var http: HttpConfig.Builder
            constructor(
                tcp: TcpConfig.Builder,
                http: HttpConfig.Builder,
            ) {
                this.tcp = tcp
                this.http = http
            }

            /**
             * Each child builder copies its section's fields, so editing this builder never
             * touches the Listen it came from.
             */
            constructor(config: Listen) : this(
                TcpConfig.Builder(config.tcp),
                HttpConfig.Builder(config.http),
            )

            internal fun build(): Listen = Listen(
                tcp = tcp.build(),
                http = http.build(),
            )

            /**
             * The block runs with the existing tcp builder as receiver; assigning a new builder to
             * tcp instead would drop earlier edits.
             */
            inline fun tcp(block: TcpConfig.Builder.() -> Unit) {
                this.tcp.block()
            }

            inline fun http(block: HttpConfig.Builder.() -> Unit) {
                this.http.block()
            }
        }

        /**
         * Defaults are disabled, interface "[::]" and port 4040.
         */
        @Serializable
        data class TcpConfig(
            val enabled: Boolean = false,
            @SerialName("interface_ip")
            val interfaceIp: String = "[::]",
            val port: Int = 4040,
        ) {
            class Builder(
                var enabled: Boolean,
                var interfaceIp: String,
                var port: Int,
            ) {
                /**
                 * Arguments are passed by position and must follow the primary constructor's
                 * order.
                 */
                constructor(config: TcpConfig) : this(
                    config.enabled,
                    config.interfaceIp,
                    config.port,
                )
                internal fun build(): TcpConfig = TcpConfig(
                    enabled = enabled,
                    interfaceIp = interfaceIp,
                    port = port,
                )
            }
        }

        /**
         * The TLS paths are nullable and default to null; websocketSync is a separate flag from
         * enabled, and both default to false.
         */
        @Serializable
        data class HttpConfig(
            val enabled: Boolean = false,
            @SerialName("interface_ip")
            val interfaceIp: String = "[::]",
            val port: Int = 80,
            @SerialName("websocket_sync")
            val websocketSync: Boolean = false,
            @SerialName("tls_key_path")
            val tlsKeyPath: String? = null,
            @SerialName("tls_certificate_path")
            val tlsCertificatePath: String? = null,
        ) {
            class Builder(
                var enabled: Boolean,
                var interfaceIp: String,
                var port: Int,
                var websocketSync: Boolean,
                var tlsKeyPath: String?,
                var tlsCertificatePath: String?,
            ) {
                /**
                 * Arguments are positional, so reordering the primary constructor would silently
                 * swap same-typed fields such as tlsKeyPath and tlsCertificatePath.
                 */
                constructor(config: HttpConfig) : this(
                    config.enabled,
                    config.interfaceIp,
                    config.port,
                    config.websocketSync,
                    config.tlsKeyPath,
                    config.tlsCertificatePath,
                )
                internal fun build(): HttpConfig = HttpConfig(
                    enabled = enabled,
                    interfaceIp = interfaceIp,
                    port = port,
                    websocketSync = websocketSync,
                    tlsKeyPath = tlsKeyPath,
                    tlsCertificatePath = tlsCertificatePath,
                )
            }
        }
    }

    /**
     * The multicast property has no SerialName, so it is serialized under "multicast" even though
     * its type is MulticastBeta.
     */
    @Serializable
    data class PeerToPeer(
        @SerialName("bluetooth_le")
        val bluetoothLe: BluetoothLE = BluetoothLE(),
        val lan: Lan = Lan(),
        @SerialName("wifi_aware")
        val wifiAware: WifiAware = WifiAware(),
        val multicast: MulticastBeta = MulticastBeta(),
    ) {
        /**
         * Power and interval default to null and pass through the builder unchanged.
         */
        @Serializable
        data class BluetoothLE(
            val enabled: Boolean = false,
            @SerialName("advertisement_power")
            val advertisementPower: InternalDittoAdvertisementPower? = null,
            @SerialName("advertisement_interval")
            val advertisementInterval: InternalDittoAdvertisementFrequency? = null,
        ) {
            class Builder(
                var enabled: Boolean,
                var advertisementPower: InternalDittoAdvertisementPower?,
                var advertisementInterval: InternalDittoAdvertisementFrequency?,
            ) {
                constructor(config: BluetoothLE) : this(
                    config.enabled,
                    config.advertisementPower,
                    config.advertisementInterval,
                )
                internal fun build(): BluetoothLE = BluetoothLE(
                    enabled = enabled,
                    advertisementPower = advertisementPower,
                    advertisementInterval = advertisementInterval,
                )
            }
        }

        /**
         * Like the root builder, it keeps one mutable child builder per transport and rebuilds all
         * four on build().
         */
        class Builder {
            var bluetoothLe: BluetoothLE.Builder
            var lan: Lan.Builder
            var wifiAware: WifiAware.Builder
            var multicast: MulticastBeta.Builder
            constructor(
                bluetoothLe: BluetoothLE.Builder,
                lan: Lan.Builder,
                wifiAware: WifiAware.Builder,
                multicast: MulticastBeta.Builder,
            ) {
                this.bluetoothLe = bluetoothLe
                this.lan = lan
                this.wifiAware = wifiAware
                this.multicast = multicast
            }

            /**
             * Copies each child section, so the PeerToPeer passed in is left untouched.
             */
            constructor(config: PeerToPeer) : this(
                BluetoothLE.Builder(config.bluetoothLe),
                Lan.Builder(config.lan),
                WifiAware.Builder(config.wifiAware),
                MulticastBeta.Builder(config.multicast),
            )

            internal fun build(): PeerToPeer = PeerToPeer(
                bluetoothLe = bluetoothLe.build(),
                lan = lan.build(),
                wifiAware = wifiAware.build(),
                multicast = multicast.build(),
            )

            /**
             * Edits the held BluetoothLE builder in place; for example bluetoothLe { enabled =
             * true } leaves power and interval as they were.
             */
            inline fun bluetoothLe(block: BluetoothLE.Builder.() -> Unit) {
                this.bluetoothLe.block()
            }

            inline fun lan(block: Lan.Builder.() -> Unit) {
                this.lan.block()
            }

            inline fun wifiAware(block: WifiAware.Builder.() -> Unit) {
                this.wifiAware.block()
            }

            inline fun multicast(block: MulticastBeta.Builder.() -> Unit) {
                this.multicast.block()
            }
        }

        /**
         * enabled defaults to false while both sub-flags default to true, so setting only enabled
         * = true yields a Lan with mDNS and multicast both true.
         */
        @Serializable
        data class Lan(
            val enabled: Boolean = false,
            @SerialName("mdns_enabled")
            val mdnsEnabled: Boolean = true,
            @SerialName("multicast_enabled")
            val multicastEnabled: Boolean = true,
        ) {
            class Builder(
                var enabled: Boolean,
                var mdnsEnabled: Boolean,
                var multicastEnabled: Boolean,
            ) {
                constructor(config: Lan) : this(
                    config.enabled,
                    config.mdnsEnabled,
                    config.multicastEnabled,
                )
                internal fun build(): Lan = Lan(
                    enabled = enabled,
                    mdnsEnabled = mdnsEnabled,
                    multicastEnabled = multicastEnabled,
                )
            }
        }

        /**
         * The UShort port limits values to 0..65535 at the type level; the default is 6003u.
         * interfaceName is stored under the key "interface" and defaults to null.
         */
        @Serializable
        data class MulticastBeta(
            val enabled: Boolean = false,
            @SerialName("group_address")
            val groupAddress: String = "224.1.2.3",
            val port: UShort = 6003u,
            @SerialName("interface")
            val interfaceName: String? = null,
        ) {
            class Builder(
                var enabled: Boolean,
                var groupAddress: String,
                var port: UShort,
                var interfaceName: String?,
            ) {
                /**
                 * Positional copy; groupAddress and interfaceName are both strings, so argument
                 * order matters.
                 */
                constructor(config: MulticastBeta) : this(
                    config.enabled,
                    config.groupAddress,
                    config.port,
                    config.interfaceName,
                )
                internal fun build(): MulticastBeta = MulticastBeta(
                    enabled = enabled,
                    groupAddress = groupAddress,
                    port = port,
                    interfaceName = interfaceName,
                )
            }
        }

        /**
         * A single flag, so the builder below only mirrors enabled.
         */
        @Serializable
        data class WifiAware(
            val enabled: Boolean = false,
        ) {
            class Builder(
                var enabled: Boolean,
            ) {
                constructor(config: WifiAware) : this(config.enabled)
                internal fun build(): WifiAware = WifiAware(
                    enabled = enabled,
                )
            }
        }
    }

    /**
     * Sets drop duplicate server entries. The interval is stored under "retry_interval" and
     * defaults to 5000.
     */
    @Serializable
    data class Connect(
        @SerialName("tcp_servers")
        val tcpServers: Set<String> = emptySet(),
        @SerialName("websocket_urls")
        val websocketUrls: Set<String> = emptySet(),
        @SerialName("retry_interval")
        val retryIntervalMs: Long = 5000L,
    ) {
        /**
         * The fields are typed as read-only Set, so callers replace them; tcpServers += "a"
         * reassigns tcpServers to a new set holding the old entries plus "a".
         */
        class Builder(
            var tcpServers: Set<String>,
            var websocketUrls: Set<String>,
            var retryIntervalMs: Long,
        ) {
            /**
             * toMutableSet copies, so the builder never shares a collection with the source
             * Connect.
             */
            constructor(config: Connect) : this(
                config.tcpServers.toMutableSet(),
                config.websocketUrls.toMutableSet(),
                config.retryIntervalMs,
            )
            /**
             * toSet copies again, so later changes to the builder's sets cannot reach the built
             * Connect.
             */
            internal fun build(): Connect = Connect(
                tcpServers = tcpServers.toSet(),
                websocketUrls = websocketUrls.toSet(),
                retryIntervalMs = retryIntervalMs,
            )
        }
    }

    /**
     * Returns a new config with only the block's edits applied. For example, withChanges {
     * peerToPeer { lan { enabled = true } } } keeps every other field and leaves this instance
     * unchanged.
     */
    internal fun withChanges(
        builder: Builder.() -> Unit
    ): InternalDittoTransportConfig = Builder(this).apply(builder).build()

    companion object {
        // Lets callers write InternalDittoTransportConfig { ... }, with the block applied on top
        // of all defaults.
        operator fun invoke(builder: Builder.() -> Unit): InternalDittoTransportConfig =
            Builder(InternalDittoTransportConfig()).apply(builder).build()
    }
    /**
     * The root builder. Its four section builders are public vars, so a caller can replace one
     * wholesale or edit it through the scoped functions below.
     */
    class Builder {
        var peerToPeer: PeerToPeer.Builder
        var connect: Connect.Builder
        var listen: Listen.Builder
        var global: Global.Builder
        constructor(
            peerToPeer: PeerToPeer.Builder,
            connect: Connect.Builder,
            listen: Listen.Builder,
            global: Global.Builder,
        ) {
            this.peerToPeer = peerToPeer
            this.connect = connect
            this.listen = listen
            this.global = global
        }

        /**
         * Seeds each section builder from the matching section of config, copying every field down
         * the tree.
         */
        constructor(config: InternalDittoTransportConfig) : this(
            PeerToPeer.Builder(config.peerToPeer),
            Connect.Builder(config.connect),
            Listen.Builder(config.listen),
            Global.Builder(config.global),
        )

        /**
         * Builds each section in turn; every child build() returns a new instance, so repeated
         * calls give equal but separate configs.
         */
        internal fun build(): InternalDittoTransportConfig = InternalDittoTransportConfig(
            peerToPeer = peerToPeer.build(),
            connect = connect.build(),
            listen = listen.build(),
            global = global.build(),
        )

        /**
         * Turns on Bluetooth LE, LAN and Wi-Fi Aware only; multicast.enabled and the LAN sub-flags
         * keep whatever values the builder already held.
         */
        internal fun enableAllPeerToPeer() {
            peerToPeer.bluetoothLe.enabled = true
            peerToPeer.lan.enabled = true
            peerToPeer.wifiAware.enabled = true
        }

        /**
         * Runs block against the current peer-to-peer builder, so nested calls such as lan { }
         * reach the same child builders that build() later reads.
         */
        inline fun peerToPeer(block: PeerToPeer.Builder.() -> Unit) {
            this.peerToPeer.block()
        }

        inline fun connect(block: Connect.Builder.() -> Unit) {
            this.connect.block()
        }

        inline fun listen(block: Listen.Builder.() -> Unit) {
            this.listen.block()
        }

        /**
         * Same pattern for the global section; with Global's defaults, an empty block keeps
         * syncGroup and routingHint at 0u.
         */
        inline fun global(block: Global.Builder.() -> Unit) {
            this.global.block()
        }
    }
}
