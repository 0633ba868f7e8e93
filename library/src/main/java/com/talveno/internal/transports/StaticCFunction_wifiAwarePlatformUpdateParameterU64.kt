/*
 * Exposes a C-callable pointer that routes native requests to set a 64-bit Wi-Fi Aware system
 * parameter into wifiAwarePlatformUpdateParameterU64.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.dittoffi_wifi_aware_system_parameter_u64
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/** C function pointer that forwards to [wifiAwarePlatformUpdateParameterU64]. */
val wifiAwarePlatformUpdateParameterU64_cptr: CPointer<CFunction<(CPointer<out CPointed>?, dittoffi_wifi_aware_system_parameter_u64, ULong) -> Unit>>
    get() = staticCFunction(::native_wifiAwarePlatformUpdateParameterU64)

private fun native_wifiAwarePlatformUpdateParameterU64(
        receiver: CPointer<out CPointed>?,
        parameter: dittoffi_wifi_aware_system_parameter_u64,
        value: ULong
) {
    // The parameter selector and the unsigned value are forwarded as received with no range check,
    // so any ULong reaches the handler.
    wifiAwarePlatformUpdateParameterU64(receiver, parameter, value)
}
