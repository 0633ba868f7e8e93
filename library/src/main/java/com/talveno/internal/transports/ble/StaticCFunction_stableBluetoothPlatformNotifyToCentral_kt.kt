/*
 * Exposes the Kotlin notify-to-central routine as a C function pointer for sending BLE data. The
 * public getter wraps a private forwarder with staticCFunction. Native code calls it with an
 * opaque state pointer, a data type, a 16-byte central identifier and a byte slice, and gets back
 * the implementation's SendResult.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.UByteArray16
import com.talveno.dittoffi.jvm.slice_ref_uint8
import com.talveno.dittoffi.jvm.uint8_16_array_t
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Returns a C function pointer that forwards to [stableBluetoothPlatformNotifyToCentral].
 */
fun getStableBluetoothPlatformNotifyToCentral_cptr(): CPointer<CFunction<(CPointer<out CPointed>?,com.talveno.dittoffi.BleDataType,CPointer<UByteArray16>,CValue<DynamicArray<UByteVarOf<UByte>>>)->CValue<com.talveno.dittoffi.SendResult>>> {
    // The pointer's declared signature uses the dittoffi types, while the forwarder below is
    // written against the jvm binding types.
    return staticCFunction(::native_stableBluetoothPlatformNotifyToCentral)
}

/**
 * The casts only restate the jvm binding types as UByteArray16 and DynamicArray to match the
 * implementation's signature, so no bytes are copied or converted here. The state pointer and
 * sendType pass through as they are.
 */
private fun native_stableBluetoothPlatformNotifyToCentral(
    retainableState: CPointer<out CPointed>?,
    sendType: com.talveno.dittoffi.BleDataType,
    centralUUID: CPointer<uint8_16_array_t>,
    uint8Array: CValue<slice_ref_uint8>,
): CValue<com.talveno.dittoffi.SendResult> {
    // invoke the real Kotlin implementation
    return stableBluetoothPlatformNotifyToCentral(
        retainableState,
        sendType,
        centralUUID as CPointer<UByteArray16>,
        uint8Array as CValue<DynamicArray<UByteVarOf<UByte>>>,
    )
}
