/*
 * Produces the C function pointer native code uses to start advertising, forwarding the context,
 * both byte pointers and the server port to wifiAwarePlatformServerStartAdvertising.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

public val wifiAwarePlatformServerStartAdvertising_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>, UShort) -> Unit>>
    get() {
        return staticCFunction(::native_wifiAwarePlatformServerStartAdvertising)
    }

/**
 * Parameter order must match the CFunction type on the getter: announcement first, then hashed app
 * name, which is the opposite order to the client search callback.
 */
private fun native_wifiAwarePlatformServerStartAdvertising(
    context: CPointer<out CPointed>?,
    localAnnounceCPtr: CPointer<ByteVarOf<Byte>>,
    hashedAppNameCPtr: CPointer<ByteVarOf<Byte>>,
    serverPort: UShort
) {
    wifiAwarePlatformServerStartAdvertising(
        context,
        localAnnounceCPtr,
        hashedAppNameCPtr,
        serverPort
    )
}
