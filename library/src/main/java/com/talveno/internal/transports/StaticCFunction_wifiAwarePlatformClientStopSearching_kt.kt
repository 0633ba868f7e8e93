/*
 * Gives native code a function pointer that takes only the opaque receiver and forwards it to
 * wifiAwarePlatformClientStopSearching.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

public val wifiAwarePlatformClientStopSearching_cptr: CPointer<CFunction<(CPointer<out
    CPointed>) -> Unit>> get() = staticCFunction(::native_wifiAwarePlatformClientStopSearching)

/**
 * Returns whatever the forwarded call returns, which the pointer type declares as Unit.
 */
private fun native_wifiAwarePlatformClientStopSearching(receiver: CPointer<out CPointed>) =
    wifiAwarePlatformClientStopSearching(receiver)
