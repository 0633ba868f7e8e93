package com.talveno.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contains the state of a single transport.
 * All connections are an array of ids which point to a peer.
 *
 * @param connectionType the type of connection
 * @param connected the ids of peers which are connected via this transport
 * @param connecting the ids of peers which are in the process of connecting via this transport
 * @param disconnecting the ids of peers which are in the process of disconnecting via this transport
 * @param disconnected the ids of peers which are known about but not currently connected or connecting
 */
@Serializable
internal class InternalDittoTransportSnapshot(
  @SerialName("connection_type") val connectionType: String,
  val connecting: Array<Long>,
  val connected: Array<Long>,
  val disconnecting: Array<Long>,
  val disconnected: Array<Long>)
