/*
 * Exposes a staticCFunction pointer whose target passes a receiver, an announce byte pointer and a
 * ConnectState straight through to wifiAwarePlatformClientUpdatePeer.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.ConnectState
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val wifiAwarePlatformClientUpdatePeer_cptr:
    CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, ConnectState) -> Unit>> = staticCFunction(
    function = ::native_wifiAwarePlatformClientUpdatePeer
)

/**
 * The receiver may be null but announce may not; both rules come from the pointer type and are
 * passed on as they are.
 */
internal fun native_wifiAwarePlatformClientUpdatePeer(
    receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState
) {
    wifiAwarePlatformClientUpdatePeer(
        receiver = receiver,
        announce = announce,
        status = status
    )
}
