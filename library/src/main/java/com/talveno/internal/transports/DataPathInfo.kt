/*
 * Records an announce string and whether this side publishes, with a timestamp that defaults to
 * SystemClock.elapsedRealtime() at construction (milliseconds since boot, unaffected by wall-clock
 * changes).
 */
package com.talveno.internal.transports

import android.os.SystemClock

data class DataPathInfo(
    val announce: String,
    val isPublisher: Boolean,
    val timestamp: Long = SystemClock.elapsedRealtime(),
)
