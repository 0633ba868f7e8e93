@file:JvmName("WifiAwareRoamingYieldKt")

package com.talveno.internal.transports

/** Default ceiling (ms) on how long a yield is held before it expires. */
const val DEFAULT_DATA_PATH_PAUSE_MAX_MS: Long = 30_000
