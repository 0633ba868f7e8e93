/*
 * Exposes a C function pointer that passes a receiver pointer, two byte pointers and a port number
 * unchanged to wifiAwarePlatformServerStartAdvertising.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Wraps the private adapter with staticCFunction and casts the result to a pointer type whose
 * receiver parameter is nullable.
 */
internal fun getWifiAwarePlatformServerStartAdvertising_cptr():CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>, UShort) -> Unit>> = staticCFunction<CPointer<out CPointed>, CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>, UShort, Unit>(::native_wifiAwarePlatformServerStartAdvertising) as CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>, UShort) -> Unit>>

/**
 * The adapter keeps the C signature's parameter order and adds no checks or conversions.
 */
private fun native_wifiAwarePlatformServerStartAdvertising(
    receiver: CPointer<out CPointed>,
    announce: CPointer<ByteVarOf<Byte>>,
    hashedAppName: CPointer<ByteVarOf<Byte>>,
    servicePort: UShort
) {
    wifiAwarePlatformServerStartAdvertising(receiver, announce, hashedAppName, servicePort)
}
