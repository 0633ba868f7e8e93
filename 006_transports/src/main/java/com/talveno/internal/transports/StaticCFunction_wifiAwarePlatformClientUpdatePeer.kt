/*
 * Supplies a C function pointer for peer updates: native callers pass the context, a peer id byte
 * pointer, an attempt number and a ConnectState, and all four reach
 * wifiAwarePlatformClientUpdatePeer unchanged.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.ConnectState
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

public val wifiAwarePlatformClientUpdatePeer_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, ULong, ConnectState) -> Unit>> get() {
    return staticCFunction(::native_wifiAwarePlatformClientUpdatePeer)
}

/**
 * attemptId stays a ULong from the C signature onward, so nothing is narrowed.
 */
private fun native_wifiAwarePlatformClientUpdatePeer(context: CPointer<out CPointed>?, peerId: CPointer<ByteVarOf<Byte>>, attemptId: ULong, status: ConnectState) {
    wifiAwarePlatformClientUpdatePeer(context, peerId, attemptId, status)
}
