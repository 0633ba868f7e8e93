/*
 * Exposes a C function pointer through which a 64-bit unsigned value for one
 * dittoffi_wifi_aware_system_parameter_u64 parameter reaches wifiAwarePlatformUpdateParameterU64.
 */
package com.talveno.internal.transports

import com.talveno.dittoffi.dittoffi_wifi_aware_system_parameter_u64
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * The ULong keeps the full unsigned 64-bit range, so no value is narrowed between the C caller and
 * the forwarded call.
 */
internal fun getWifiAwarePlatformUpdateParameterU64_cptr(): CPointer<CFunction<(CPointer<out CPointed>?, dittoffi_wifi_aware_system_parameter_u64, ULong) -> Unit>> =
    staticCFunction<CPointer<out CPointed>, dittoffi_wifi_aware_system_parameter_u64, ULong, Unit>(::native_wifiAwarePlatformUpdateParameterU64) as CPointer<CFunction<(CPointer<out CPointed>?, dittoffi_wifi_aware_system_parameter_u64, ULong) -> Unit>>

private fun native_wifiAwarePlatformUpdateParameterU64(
    receiver: CPointer<out CPointed>,
    parameter: dittoffi_wifi_aware_system_parameter_u64,
    value: ULong
) {
    wifiAwarePlatformUpdateParameterU64(receiver, parameter, value)
}
