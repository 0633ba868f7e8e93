/*
 * Exposes the Kotlin routine that reads L2CAP data from a central as a C function pointer. The
 * getter wraps a private forwarder with staticCFunction. Native code supplies an opaque state
 * pointer, a 16-byte peer identifier and a byte buffer, and receives the implementation's Int
 * result directly.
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
 * Returns a C function pointer that forwards to [stableBluetoothPlatformReadL2capFromCentral].
 */
fun getStableBluetoothPlatformReadL2capFromCentral_cptr(): CPointer<CFunction<(CPointer<out CPointed>?,CPointer<UByteArray16>,CValue<DynamicArray<UByteVarOf<UByte>>>)->Int>> {
    // Only a reference to the top-level forwarder is passed, so the resulting pointer captures no
    // Kotlin state.
    return staticCFunction(::native_stableBluetoothPlatformReadL2capFromCentral)
}

/**
 * The casts retype the binding-level identifier and slice to the UByteArray16 and DynamicArray
 * forms the implementation declares. The Int it returns goes back to C unchanged.
 */
private fun native_stableBluetoothPlatformReadL2capFromCentral(
    retainableState: CPointer<out CPointed>?,
    peerUuid: CPointer<uint8_16_array_t>,
    buffer: CValue<slice_ref_uint8>,
): Int {
    // invoke the real Kotlin implementation
    return stableBluetoothPlatformReadL2capFromCentral(
        retainableState,
        peerUuid as CPointer<UByteArray16>,
        buffer as CValue<DynamicArray<UByteVarOf<UByte>>>,
    )
}
