/*
 * Builds a C function pointer whose calls forward their single context pointer to
 * stableBluetoothPlatformStopScanning.
 */
package com.talveno.internal.transports.ble

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunctionImpl
import kotlin.reflect.typeOf

public fun getStableBluetoothPlatformStopScanning_cptr(): CPointer<CFunction<(CPointer<out
    CPointed>?) -> Unit>> {
    val callbackType = typeOf<Unit>()
    // There is one entry, matching the lone receiver parameter of the private handler.
    val paramsTypes = arrayOf(typeOf<CPointer<out CPointed>>())
    return staticCFunctionImpl(::native_stableBluetoothPlatformStopScanning, callbackType,
        paramsTypes) as CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>
}

private fun native_stableBluetoothPlatformStopScanning(receiver: CPointer<out CPointed>?) {
    // The receiver is passed through without casting, even when it is null.
    stableBluetoothPlatformStopScanning(receiver)
}
