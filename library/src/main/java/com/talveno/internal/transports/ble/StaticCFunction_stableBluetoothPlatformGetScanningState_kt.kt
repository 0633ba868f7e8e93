/*
 * Exposes the Kotlin scanning-state query as a C function pointer. The getter wraps a private
 * forwarding function with staticCFunction, and C callers pass their opaque state pointer straight
 * through to receive an OnlineState.
 */
package com.talveno.internal.transports.ble

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Returns a C function pointer that forwards to [stableBluetoothPlatformGetScanningState].
 */
fun getStableBluetoothPlatformGetScanningState_cptr(): CPointer<CFunction<(CPointer<out CPointed>?)->com.talveno.dittoffi.OnlineState>> {
    return staticCFunction(::native_stableBluetoothPlatformGetScanningState)
}

/**
 * Takes the same nullable opaque pointer the C side supplies and returns the implementation's
 * OnlineState unchanged. It adds no logic of its own.
 */
private fun native_stableBluetoothPlatformGetScanningState(
    retainableState: CPointer<out CPointed>?,
): com.talveno.dittoffi.OnlineState {
    // invoke the real Kotlin implementation
    return stableBluetoothPlatformGetScanningState(retainableState)
}
