/*
 * Exposes a C function pointer that passes a receiver pointer, a byte pointer named announce and a
 * ConnectState value to wifiAwarePlatformServerUpdatePeer.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.ConnectState
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Same pattern as the advertising pointers: staticCFunction over the private adapter, then a cast
 * to the signature with a nullable receiver.
 */
internal fun getWifiAwarePlatformServerUpdatePeer_cptr():CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, ConnectState) -> Unit>> = staticCFunction<CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>, ConnectState, Unit>(::native_wifiAwarePlatformServerUpdatePeer) as CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, ConnectState) -> Unit>>

private fun native_wifiAwarePlatformServerUpdatePeer(
    receiver: CPointer<out CPointed>,
    announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState
) {
    wifiAwarePlatformServerUpdatePeer(receiver, announce, status)
}
