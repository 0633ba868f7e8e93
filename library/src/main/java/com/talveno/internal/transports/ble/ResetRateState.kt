/*
 * Tracks when the last reset happened, null if none, and the current backoff.
 */
package com.talveno.internal.transports.ble

internal data class ResetRateState(
    val lastResetAtMs: Long? = null,
    val currentBackoffMs: Long = INITIAL_RESET_BACKOFF_MS,
)
