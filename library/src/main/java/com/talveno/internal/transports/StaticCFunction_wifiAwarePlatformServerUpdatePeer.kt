/*
 * Exposes a C-callable pointer that hands a native peer update, made of the receiver, an announce
 * byte pointer and a ConnectState, to wifiAwarePlatformServerUpdatePeer.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.ConnectState
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/** C function pointer that forwards to [wifiAwarePlatformServerUpdatePeer]. */
val wifiAwarePlatformServerUpdatePeer_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, ConnectState) -> Unit>>
    get() = staticCFunction(::native_wifiAwarePlatformServerUpdatePeer)

private fun native_wifiAwarePlatformServerUpdatePeer(
        receiver: CPointer<out CPointed>?,
        announce: CPointer<ByteVarOf<Byte>>,
        status: ConnectState
) {
    // Arguments go through in the same order and unconverted, so the announce value stays a raw C
    // byte pointer for the handler to read.
    wifiAwarePlatformServerUpdatePeer(receiver, announce, status)
}
