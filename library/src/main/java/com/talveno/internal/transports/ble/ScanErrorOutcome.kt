/*
 * Says how to handle a scan error: whether to retry, which condition to report, and what to log.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.TransportCondition

internal data class ScanErrorOutcome(
    val retry: Boolean,
    val condition: TransportCondition,
    val logMessage: String,
)
