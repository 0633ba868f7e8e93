/*
 * Exposes a C-callable pointer that passes an opaque receiver straight to
 * wifiAwarePlatformServerStopAdvertising.
 */
package com.talveno.internal.transports

import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/** C function pointer that forwards to [wifiAwarePlatformServerStopAdvertising]. */
val wifiAwarePlatformServerStopAdvertising_cptr: CPointer<CFunction<(CPointer<out CPointed>?) -> Unit>>
    get() = staticCFunction(::native_wifiAwarePlatformServerStopAdvertising)

/**
 * Adds no logic, so a null receiver reaches the Kotlin handler unchanged, and the getter above
 * builds the pointer on each read.
 */
private fun native_wifiAwarePlatformServerStopAdvertising(receiver: CPointer<out CPointed>?) {
    wifiAwarePlatformServerStopAdvertising(receiver)
}
