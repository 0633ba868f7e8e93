/*
 * Makes the start of advertising callable as a plain Kotlin function value: invoking the object
 * passes the receiver, the announce and scan-response byte pointers and a UShort port, unchanged
 * and in order, to native_wifiAwarePlatformServerStartAdvertising.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

internal object WifiAwarePlatformServerStartAdvertisingCallback : (CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>, CPointer<ByteVarOf<Byte>>, UShort) -> Unit {
    override fun invoke(receiver: CPointer<out CPointed>?, announce: CPointer<ByteVarOf<Byte>>, scanResponse: CPointer<ByteVarOf<Byte>>, port: UShort) {
        native_wifiAwarePlatformServerStartAdvertising(receiver, announce, scanResponse, port)
    }
}
