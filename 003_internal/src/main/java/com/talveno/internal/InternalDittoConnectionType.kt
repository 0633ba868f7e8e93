package com.talveno.internal

/**
 * This describes the connection type.
 */
enum class InternalDittoConnectionType {
    /**
     * Connection occurred over Bluetooth.
     */
    Bluetooth,

    /**
     * Connection occurred over an access point.
     */
    AccessPoint,

    /**
     * Connection occurred over a P2P WiFi.
     */
    P2PWiFi,

    /**
     * Connection occurred over a WebSocket.
     */
    WebSocket
}
