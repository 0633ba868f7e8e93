/*
 * Records a connection timestamp and an optional publisher allocation id.
 */
package com.talveno.internal.transports

internal data class ServerConnectionInfo(val connectedAtMs: Long, val publisherAllocationId: Long?)
