/*
 * Publishes a C function pointer that native code can call to begin searching, passing the
 * receiver, hashedAppName and localAnnounce pointers straight through to
 * wifiAwarePlatformClientStartSearching.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

public val wifiAwarePlatformClientStartSearching_cptr: CPointer<CFunction<(CPointer<out CPointed>,
    CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>) -> Unit>> get() =
    staticCFunction(::native_wifiAwarePlatformClientStartSearching)

/**
 * The parameter order here must match the CFunction type declared above, because staticCFunction
 * binds this reference to that type.
 */
private fun native_wifiAwarePlatformClientStartSearching(
    receiver: CPointer<out CPointed>, hashedAppName: CPointer<ByteVarOf<Byte>>,
    localAnnounce: CPointer<ByteVarOf<Byte>>) =
    wifiAwarePlatformClientStartSearching(receiver, hashedAppName, localAnnounce)
