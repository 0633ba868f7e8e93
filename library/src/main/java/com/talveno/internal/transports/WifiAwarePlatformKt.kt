/*
 * Exposes a WifiAwarePlatform to native callers through top-level functions that each take an
 * opaque receiver pointer, resolve it through StableRef to the Kotlin instance, and forward the
 * call. C string arguments are converted with toKString and numeric arguments are adapted to
 * Kotlin types first, so the instance only ever receives Kotlin values. Every entry point requires
 * API level Q (29) or above.
 */
package com.talveno.internal.transports

import android.os.Build
import androidx.annotation.RequiresApi
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.StableRef
import com.talveno.dittoffi.dittoffi_wifi_aware_system_parameter_u64
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.toKString

const val PASSPHRASE = "passphrase-placeholder"
const val RETRY_DELAY_MS = 5000L
const val RESET_COOLDOWN_MS = 7000L
const val PENDING_NDP_POLL_MS = 200L
const val PENDING_NDP_MAX_WAIT_MS = 12_000L

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformClientStartSearching(
    receiver: CPointer<out CPointed>?,
    hashedAppName: CPointer<ByteVarOf<Byte>>,
    localAnnounce: CPointer<ByteVarOf<Byte>>
) {
    // A null receiver throws NullPointerException before any StableRef is built. The also block
    // calls get() and discards the result, and get() is called again on the next line to dispatch.
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    // The arguments go in the order hashedAppName, then localAnnounce. Both are copied out of
    // their C strings here, so the native buffers need not outlive this call.
    nativeRef.get().clientStartSearching(
        hashedAppName.toKString(),
        localAnnounce.toKString(),
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformClientStopSearching(
    receiver: CPointer<out CPointed>?,
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    nativeRef.get().clientStopSearching()
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformClientCreateNetwork(
    receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>>,
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    nativeRef.get().clientCreateNetwork(announce.toKString())
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformClientUpdatePeer(
    receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState,
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    nativeRef.get().clientUpdatePeer(announce.toKString(), status)
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformServerStartAdvertising(
    receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>>,
    hashedAppName: CPointer<ByteVarOf<Byte>>,
    servicePort: UShort,
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    // servicePort is widened with toInt, so the full unsigned range survives. For example, 65535
    // arrives as 65535 rather than the -1 a signed 16-bit value would give.
    nativeRef.get().serverStartAdvertising(
        announce.toKString(),
        hashedAppName.toKString(),
        servicePort.toInt()
    )
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformServerStopAdvertising(
    receiver: CPointer<out CPointed>?,
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    nativeRef.get().serverStopAdvertising()
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformServerUpdatePeer(
    receiver: CPointer<out CPointed>?,
    announce: CPointer<ByteVarOf<Byte>>,
    status: ConnectState,
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    nativeRef.get().serverUpdatePeer(announce.toKString(), status)
}

@RequiresApi(Build.VERSION_CODES.Q)
fun wifiAwarePlatformUpdateParameterU64(
    receiver: CPointer<out CPointed>?,
    parameter: dittoffi_wifi_aware_system_parameter_u64,
    value: ULong
) {
    val nativeRef = StableRef<WifiAwarePlatform>(receiver ?: throw NullPointerException("Receiver cannot be null.")).also { it.get() }
    // The ULong value is forwarded unchanged, with no conversion to a signed Long.
    nativeRef.get().updateParameterU64(parameter, value)
}
