/*
 * Hands native code a C function pointer that forwards an L2CAP read from a peripheral. The
 * adapter recasts the 16-byte UUID pointer and the byte slice to the wrapper types, then returns
 * the callee's Int unchanged.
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
import kotlin.UByte

/**
 * The function reference captures nothing, so callers can pass context only through the receiver
 * pointer.
 */
public fun getStableBluetoothPlatformReadL2capFromPeripheral_cptr():
        CPointer<CFunction<Function3<CPointer<out CPointed>?, CPointer<UByteArray16>, CValue<DynamicArray<UByteVarOf<UByte>>>, Int>>> = staticCFunction(::native_stableBluetoothPlatformReadL2capFromPeripheral)

/**
 * Only generic type arguments change, and these are erased at run time, so no data is converted. A
 * null UUID or slice makes the cast to a non-null type throw.
 */
internal fun native_stableBluetoothPlatformReadL2capFromPeripheral(__receiver: CPointer<out CPointed>?,
                                                                   peripheralUuid: CPointer<uint8_16_array_t>?,
                                                                   data: CValue<slice_ref_uint8>?): Int =
    stableBluetoothPlatformReadL2capFromPeripheral(__receiver, peripheralUuid as CPointer<UByteArray16>, data as CValue<DynamicArray<UByteVarOf<UByte>>>)
