/*
 * Pairs a hashed app name with a local announce string as one immutable value.
 */
package com.talveno.internal.transports

data class ClientSearchingParams(
    val hashedAppName: String,
    val localAnnounce: String,
)
