/*
 * Provides a C function pointer through which native code reports a peer's announce bytes and
 * ConnectState, forwarding both with the receiver to wifiAwarePlatformClientUpdatePeer.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.ConnectState
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

public val wifiAwarePlatformClientUpdatePeer_cptr: CPointer<CFunction<(CPointer<out CPointed>,
    CPointer<ByteVarOf<Byte>>, ConnectState) -> Unit>> get() =
    staticCFunction(::native_wifiAwarePlatformClientUpdatePeer)

/**
 * Being private to this file, this function is reachable by other code only through the pointer
 * exposed above.
 */
private fun native_wifiAwarePlatformClientUpdatePeer(
    receiver: CPointer<out CPointed>, announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState) = wifiAwarePlatformClientUpdatePeer(receiver, announce, status)
