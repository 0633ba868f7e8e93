/*
 * Gives native code a C function pointer; each call through it passes the nullable context and
 * both byte pointers, unchanged, to wifiAwarePlatformClientStartSearching.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The getter rebuilds the pointer with staticCFunction on every read, from a top-level function
 * that captures no state.
 */
public val wifiAwarePlatformClientStartSearching_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>) -> Unit>> get() {
    return staticCFunction(::native_wifiAwarePlatformClientStartSearching)
}

private fun native_wifiAwarePlatformClientStartSearching(context: CPointer<out CPointed>?, hashedAppNameCPtr: CPointer<ByteVarOf<Byte>>, localAppAnnouncement: CPointer<ByteVarOf<Byte>>) {
    wifiAwarePlatformClientStartSearching(context, hashedAppNameCPtr, localAppAnnouncement)
}
