/*
 * Each invocation checks the platform's recorded start times for pending GATT connects and
 * disconnects against the current clock. A connect pending longer than 30 seconds is passed to
 * cleanUpStillConnectingGatt. The first disconnect pending longer than 5 seconds is removed from
 * the map and makes the manager request a reset.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothGatt
import android.os.Build
import android.os.SystemClock
import com.talveno.internal.InternalDittoLog

private const val TAG = "StableBluetoothPlatform"

internal class StableBluetoothPlatformWatchdogCheck (private val platform: StableBluetoothPlatform) : () -> Unit {
    private fun checkWatchdogs(){
        // elapsedRealtime is monotonic, so the start times in both maps must come from the same
        // clock.
        val now = SystemClock.elapsedRealtime()
        // connect attempts time out after 30 seconds
        platform.connectionAttemptStartTimes.forEach { (gatt: BluetoothGatt, date) ->
            if (now - date > 30000L) {
                InternalDittoLog.w(TAG, "BLE connect watchdog fired for gatt ${gatt.device.address}")
                platform.cleanUpStillConnectingGatt(gatt, gatt.device.address)
            }
        }

        // disconnect attempts time out after 5 seconds and trigger a reset
        platform.disconnectionAttemptStartTimes.forEach { (gatt: BluetoothGatt, date) ->
            InternalDittoLog.d(TAG, "Checking a disconnect watchdog - now $now date $date")
            // Example: a disconnect started at 1000 and checked at 6500 has waited 5500 ms and
            // fires.
            if (now - date > 5000L) {
                InternalDittoLog.w(TAG, "BLE disconnect watchdog fired for gatt ${gatt.device.address}")
                platform.disconnectionAttemptStartTimes.remove(gatt)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    InternalDittoLog.w(TAG, "Android SDK ${Build.VERSION.SDK_INT} detected, which has been known to have watchdog restart loops.")
                }
                platform.manager.requestReset()
                // Stops after the first reset request; any other overdue disconnects are checked
                // on a later invocation.
                return
            }
        }
    }

    override fun invoke() {
        checkWatchdogs()
    }
}
