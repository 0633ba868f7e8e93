/*
 * Kotlin-side list of the five transports a connection may use.
 */
package com.talveno.internal

public enum class InternalDittoConnectionType {
    Bluetooth,
    AccessPoint,
    P2PWiFi,
    WebSocket,
    Multicast,
}
