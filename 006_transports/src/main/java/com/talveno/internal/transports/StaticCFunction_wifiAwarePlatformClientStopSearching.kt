/*
 * Gives native code a C function pointer that forwards its only argument, the nullable context, to
 * wifiAwarePlatformClientStopSearching.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

public val wifiAwarePlatformClientStopSearching_cptr: CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>> get() {
    return staticCFunction(::native_wifiAwarePlatformClientStopSearching)
}

/**
 * There is no null check here, so a null context is passed on as received.
 */
private fun native_wifiAwarePlatformClientStopSearching(context: CPointer<out CPointed>?) {
    wifiAwarePlatformClientStopSearching(context)
}
