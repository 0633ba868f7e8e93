/*
 * Gives native code a C function pointer for sending L2CAP data to a central. The adapter below
 * reinterprets the central's 16-byte UUID pointer and the byte slice as wrapper types, then passes
 * back the Int result as it is.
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
 * staticCFunction gets a top-level function reference with no captured state, so the receiver
 * pointer is the only context from the caller.
 */
public fun getStableBluetoothPlatformSendL2capToCentral_cptr():
        CPointer<CFunction<Function3<CPointer<out CPointed>?, CPointer<UByteArray16>, CValue<DynamicArray<UByteVarOf<UByte>>>, Int>>> = staticCFunction(::native_stableBluetoothPlatformSendL2capToCentral)

/**
 * The casts touch only type arguments erased at run time, so no bytes are copied or converted. A
 * null in either cast argument throws.
 */
internal fun native_stableBluetoothPlatformSendL2capToCentral(__receiver: CPointer<out CPointed>?,
                                                              centralUuid: CPointer<uint8_16_array_t>?,
                                                              data: CValue<slice_ref_uint8>?): Int =
    stableBluetoothPlatformSendL2capToCentral(__receiver, centralUuid as CPointer<UByteArray16>, data as CValue<DynamicArray<UByteVarOf<UByte>>>)
