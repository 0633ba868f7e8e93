/*
 * Exposes a function pointer, built with staticCFunction, whose target passes a receiver pointer
 * and an announce byte pointer unchanged to wifiAwarePlatformClientCreateNetwork.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val wifiAwarePlatformClientCreateNetwork_cptr:
    CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>) -> Unit>> = staticCFunction(
    function = ::native_wifiAwarePlatformClientCreateNetwork
)

/**
 * Named arguments keep receiver and announce in the order the pointer's signature declares, and
 * nothing is checked or copied here.
 */
internal fun native_wifiAwarePlatformClientCreateNetwork(
    receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>>
) {
    wifiAwarePlatformClientCreateNetwork(
        receiver = receiver,
        announce = announce
    )
}
