/*
 * Immutable bundle of an announce string, a hashed app name and a service port.
 */
package com.talveno.internal.transports

data class ServerAdvertisingParams(
    val announce: String,
    val hashedAppName: String,
    val servicePort: Int
)
