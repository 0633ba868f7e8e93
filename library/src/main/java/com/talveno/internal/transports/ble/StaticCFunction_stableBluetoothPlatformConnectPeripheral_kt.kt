/*
 * Exposes a C-callable function pointer that native code invokes to ask the platform to connect a
 * peripheral. Each call passes an opaque receiver and a pointer to the peripheral UUID, and both
 * are forwarded to stableBluetoothPlatformConnectPeripheral.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.UByteArray16
import com.talveno.dittoffi.jvm.uint8_16_array_t
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

// A fresh C function pointer is created on every access.
internal val stableBluetoothPlatformConnectPeripheral_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<UByteArray16>) -> Unit>>
    get() = staticCFunction(::native_stableBluetoothPlatformConnectPeripheral)
        as CPointer<CFunction<(CPointer<out CPointed>?, CPointer<UByteArray16>) -> Unit>>

private fun native_stableBluetoothPlatformConnectPeripheral(
        receiver: CPointer<out CPointed>,
        peripheralUuid: CPointer<uint8_16_array_t>
) {
    // The cast only retypes the pointer to the UByteArray16 form the handler takes, so no bytes
    // are copied.
    stableBluetoothPlatformConnectPeripheral(receiver, peripheralUuid as CPointer<UByteArray16>)
}
