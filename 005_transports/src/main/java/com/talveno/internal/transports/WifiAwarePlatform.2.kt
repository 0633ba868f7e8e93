/*
 * Holds the backoff timing used between failed WiFi Aware resets, and the entry points that native
 * code calls on a WifiAwarePlatform. Each entry point repeats the same steps: reject a null
 * receiver, wrap it in a StableRef, cast the referenced object to WifiAwarePlatform, convert any C
 * strings with toKString, then forward the call. Every entry point requires API level Q.
 */
package com.talveno.internal.transports

import android.os.Build
import androidx.annotation.RequiresApi
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.StableRef
import com.talveno.dittoffi.dittoffi_wifi_aware_system_parameter_u64
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.toKString

public const val PASSPHRASE: String = "dittoditto"

/**
 * Base delay used as the starting point of the reset backoff.
 */
public const val RETRY_DELAY_MS: Long = 5000L

/**
 * Minimum interval between consecutive publisher/subscriber reset attempts.
 */
public const val RESET_COOLDOWN_MS: Long = 7000L

/**
 * Starts at [RETRY_DELAY_MS] and doubles it [count] times, capping at [MAX_RESET_BACKOFF_MS].
 */
public fun delayForFailedResets(count: Int): Long {
    // Worked example: count 0 returns 5000, count 3 returns 40000, and count 6 gives 320000, which
    // is capped to 300000. A zero or negative count skips the loop and returns 5000.
    var d = RETRY_DELAY_MS
    for (i in 0 until count) {
        // Because of the cap, d never exceeds 300000, so a large count cannot overflow the Long.
        d = (d * 2).coerceAtMost(MAX_RESET_BACKOFF_MS)
    }
    // With these values nextBackoffCount moves 5 to 6, since 160000 is below the cap, but leaves 6
    // at 6, since that already returns 300000.
    return d
}

/**
 * Advances a failed reset's backoff count. Saturates once [delayForFailedResets] is capped at
 * [MAX_RESET_BACKOFF_MS], so the count can't grow without bound.
 */
public fun nextBackoffCount(current: Int): Int =
    if (delayForFailedResets(current) < MAX_RESET_BACKOFF_MS) current + 1 else current

/**
 * Upper bound of 5 minutes on the time waited before retrying a WiFi Aware reset.
 */
public const val MAX_RESET_BACKOFF_MS: Long = 300_000L

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformClientStartSearching(
    receiver: CPointer<*>?,
    hashedAppName: CPointer<ByteVarOf<Byte>>,
    localAnnounce: CPointer<ByteVarOf<Byte>>,
) {
    // A null receiver throws here, before any string conversion, so no platform method is reached.
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    // If the referenced object is not a WifiAwarePlatform, the `as` cast throws
    // ClassCastException.
    val platform = ref.get() as WifiAwarePlatform
    // Both C strings become Kotlin Strings before the call and keep their native order: hashed app
    // name first, then local announce.
    platform.clientStartSearching(
        hashedAppName.toKString(),
        localAnnounce.toKString()
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformClientStopSearching(
    receiver: CPointer<*>?,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    // Stopping takes no arguments, so only the receiver is checked and resolved.
    platform.clientStopSearching()
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformClientCreateNetwork(
    receiver: CPointer<*>?,
    announce: CPointer<ByteVarOf<Byte>>,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    // The announce string is copied into a Kotlin String first, so the platform never sees the raw
    // pointer.
    platform.clientCreateNetwork(
        announce.toKString()
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformClientUpdatePeer(
    receiver: CPointer<*>?,
    announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    // The status value is forwarded unchanged alongside the converted announce string.
    platform.clientUpdatePeer(
        announce.toKString(),
        status,
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformServerStartAdvertising(
    receiver: CPointer<*>?,
    announce: CPointer<ByteVarOf<Byte>>,
    hashedAppName: CPointer<ByteVarOf<Byte>>,
    servicePort: UShort,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    // The UShort port widens to Int without loss, so 65535 stays 65535 instead of turning
    // negative.
    platform.serverStartAdvertising(
        announce.toKString(),
        hashedAppName.toKString(),
        servicePort.toInt()
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformServerStopAdvertising(
    receiver: CPointer<*>?,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    platform.serverStopAdvertising()
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformServerUpdatePeer(
    receiver: CPointer<*>?,
    announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    // This mirrors the client-side peer update but targets the server role.
    platform.serverUpdatePeer(
        announce.toKString(),
        status
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun wifiAwarePlatformUpdateParameterU64(
    receiver: CPointer<*>?,
    parameter: dittoffi_wifi_aware_system_parameter_u64,
    `value`: ULong,
) {
    val nonNullReceiver = receiver ?: throw NullPointerException("Receiver cannot be null.")
    val ref = StableRef<Any>(nonNullReceiver)
    ref.get()
    val platform = ref.get() as WifiAwarePlatform
    // The ULong value passes through with no conversion or range check.
    platform.updateParameterU64(
        parameter,
        value
    )
}
