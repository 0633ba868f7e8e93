/*
 * Exposes a C function pointer that forwards its single receiver pointer to
 * wifiAwarePlatformServerStopAdvertising.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The cast declares the receiver nullable in the returned pointer's type, while the adapter itself
 * takes a non-null receiver.
 */
internal fun getWifiAwarePlatformServerStopAdvertising_cptr():CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>> = staticCFunction<CPointer<out CPointed>, Unit>(::native_wifiAwarePlatformServerStopAdvertising) as CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>

private fun native_wifiAwarePlatformServerStopAdvertising(receiver: CPointer<out CPointed>) {
    wifiAwarePlatformServerStopAdvertising(receiver)
}
