/*
 * Exposes a C function pointer that native code can call to write data to a Bluetooth peripheral.
 * The pointer is built with staticCFunction around a private function that accepts the raw C
 * argument types (a uint8_16_array_t pointer and a slice_ref_uint8 value). That function casts
 * them to the typed forms (UByteArray16 and DynamicArray of UByte) and forwards them with the
 * receiver and send type to stableBluetoothPlatformWriteToPeripheral. The SendResult from that
 * call is returned to the native caller unchanged.
 */
@file:JvmName("StaticCFunction_stableBluetoothPlatformWriteToPeripheral_ktKt")

package com.talveno.internal.transports.ble

import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.SendResult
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
 * The property has a getter, so every read calls staticCFunction again. The unchecked cast retypes
 * the pointer from the private function's raw parameter types to the typed signature that callers
 * see.
 */
@Suppress("UNCHECKED_CAST")
val stableBluetoothPlatformWriteToPeripheral_cptr:
        CPointer<CFunction<(CPointer<out CPointed>?, BleDataType, CPointer<UByteArray16>, CValue<DynamicArray<UByteVarOf<UByte>>>) -> CValue<SendResult>>>
            get() = staticCFunction(
    function = ::native_stableBluetoothPlatformWriteToPeripheral
) as CPointer<CFunction<(CPointer<out CPointed>?, BleDataType, CPointer<UByteArray16>, CValue<DynamicArray<UByteVarOf<UByte>>>) -> CValue<SendResult>>>

// Bridges the raw FFI argument types to the typed platform implementation.
@Suppress("UNCHECKED_CAST")
private fun native_stableBluetoothPlatformWriteToPeripheral(
    receiver: CPointer<out CPointed>,
    sendType: BleDataType,
    peripheralUuid: CPointer<uint8_16_array_t>,
    data: CValue<slice_ref_uint8>): CValue<SendResult> =

    stableBluetoothPlatformWriteToPeripheral(
        receiver = receiver,
        sendType = sendType,
        peripheralUuid = peripheralUuid as CPointer<UByteArray16>,
        data = data as CValue<DynamicArray<UByteVarOf<UByte>>>
    )
