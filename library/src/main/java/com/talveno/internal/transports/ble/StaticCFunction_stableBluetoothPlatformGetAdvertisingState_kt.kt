/*
 * Exposes a C-callable function pointer through which native code asks for the current advertising
 * state. The receiver is forwarded to stableBluetoothPlatformGetAdvertisingState, and its
 * OnlineState goes back to the caller.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.OnlineState
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

// A fresh C function pointer is created on every access.
internal val stableBluetoothPlatformGetAdvertisingState_cptr: CPointer<CFunction<(CPointer<out CPointed>?) -> OnlineState>>
    get() = staticCFunction(::native_stableBluetoothPlatformGetAdvertisingState)
        as CPointer<CFunction<(CPointer<out CPointed>?) -> OnlineState>>

private fun native_stableBluetoothPlatformGetAdvertisingState(
        receiver: CPointer<out CPointed>
): OnlineState {
    // The OnlineState is returned as is, with no conversion at the boundary.
    return stableBluetoothPlatformGetAdvertisingState(receiver)
}
