/*
 * Wraps a private handler as a C function pointer, following the same registration path as the
 * advertising variant. Native calls are recast and forwarded to
 * stableBluetoothPlatformStartScanning.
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
import com.talveno.kotlinx.cinterop.staticCFunctionImpl
import kotlin.UByte
import kotlin.reflect.typeOf

public fun getStableBluetoothPlatformStartScanning_cptr(): CPointer<CFunction<(CPointer<out
    CPointed>?, CPointer<UByteArray16>,
    CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>> {
    val callbackType = typeOf<Unit>()
    // The order must match the private function's parameters: receiver, 16-byte UUID array, then
    // the byte slice. The types are given as jvm binding types, not the UByteArray16 and
    // DynamicArray types in the returned signature.
    val paramsTypes = arrayOf(typeOf<CPointer<out CPointed>>(),
            typeOf<CPointer<uint8_16_array_t>>(),
            typeOf<CValue<slice_ref_uint8>>())
    // Only the pointer's static type changes here; the registration itself used the binding types
    // listed above.
    return staticCFunctionImpl(::native_stableBluetoothPlatformStartScanning, callbackType,
        paramsTypes) as CPointer<CFunction<(CPointer<out CPointed>?, CPointer<UByteArray16>,
        CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>>
}

private fun native_stableBluetoothPlatformStartScanning(receiver: CPointer<out CPointed>?,
        serviceUuid: CPointer<uint8_16_array_t>?, announce: CValue<slice_ref_uint8>?) {
    // A null serviceUuid or announce makes its cast throw. The receiver is forwarded untouched,
    // including when it is null.
    stableBluetoothPlatformStartScanning(receiver, serviceUuid as CPointer<UByteArray16>,
        announce as CValue<DynamicArray<UByteVarOf<UByte>>>)
}
