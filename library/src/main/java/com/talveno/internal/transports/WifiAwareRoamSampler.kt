package com.talveno.internal.transports

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler
import com.talveno.internal.InternalDittoLog

/**
 * Periodic connected-Wi-Fi roaming-metric reporter. Every [setIntervalMs]
 * period it snapshots the device's connected Wi-Fi (BSSID and RSSI via
 * `WifiManager.connectionInfo`) and calls [report] with the connection
 * state, the current RSSI, the packed current BSSID and, when scan results
 * include another BSSID for the same SSID, the strongest candidate RSSI.
 *
 * The sampling callbacks run on [handler].
 */
class WifiAwareRoamSampler(
    private val context: Context,
    private val handler: Handler,
    private val report: (isConnected: Boolean, rssi: Int?, currentPackedBssid: Long?, bestCandidateRssi: Int?) -> Unit,
) {
    /**
     * Written by setIntervalMs and read on the handler thread, so the rescheduling check in run()
     * sees the latest period.
     */
    @Volatile
    private var intervalMs: Long = 0L

    private val sampleRunnable =
        object : Runnable {
            override fun run() {
                sampleOnce()
                // Re-read after sampleOnce: if sampling hit a SecurityException and called stop(),
                // this is 0, so the cadence ends here.
                val current = intervalMs
                if (current > 0) schedule(current)
            }
        }

    /** Set the sampling period, or `0` to disable sampling. */
    fun setIntervalMs(newIntervalMs: Long) {
        val previous = intervalMs
        intervalMs = newIntervalMs
        // Drops any pending sample first, so repeated calls keep one pending sample instead of
        // stacking extra cadences.
        handler.removeCallbacks(sampleRunnable)
        if (newIntervalMs <= 0) {
            if (previous > 0) InternalDittoLog.i(TAG, "Wi-Fi roam sampling disabled")
            return
        }
        InternalDittoLog.i(TAG, "Wi-Fi roam sampling every ${newIntervalMs}ms")
        schedule(newIntervalMs)
    }

    fun stop() {
        setIntervalMs(0L)
    }

    private fun schedule(delayMs: Long) {
        handler.postDelayed(sampleRunnable, delayMs)
    }

    private fun sampleOnce() {
        // No WifiManager skips this tick but does not stop the cadence; run() still reschedules.
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        try {
            val info = manager.connectionInfo ?: return
            // networkId -1 is reported as disconnected, with RSSI 0 and no BSSID or candidate.
            if (info.networkId == -1) {
                report(false, 0, null, null)
                return
            }
            val rssi = info.rssi
            // -127 means invalid/not connected; non-negative is also invalid
            // (Wi-Fi RSSI translates to negative dBm for real signals).
            if (rssi == INVALID_RSSI || rssi >= 0) return
            // Connected with a valid RSSI: the best candidate is the
            // strongest scan-result BSSID for this SSID other than the
            // current BSSID.
            val ssid =
                info.ssid
                    ?.trim('"')
                    ?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
            // A redacted BSSID becomes null, so no packed BSSID is reported and no scan result is
            // excluded as the current one.
            val currentBssid =
                info.bssid?.takeIf { it != REDACTED_BSSID } // 02:00:00:00:00:00 is the redacted value
            val currentPackedBssid = currentBssid?.let(::packBssid)
            report(true, rssi, currentPackedBssid, bestCandidateDbm(manager, ssid, currentBssid))
        } catch (e: SecurityException) {
            // Reading the Wi-Fi state is not permitted: stop the cadence
            // instead of failing on every tick.
            InternalDittoLog.w(TAG, "Cannot read Wi-Fi state for roam sampling: ${e.message}")
            stop()
        }
    }

    /** Strongest scan candidate level for the connected SSID, excluding the current BSSID. */
    private fun bestCandidateDbm(
        wifiManager: WifiManager,
        ssid: String?,
        currentBssid: String?,
    ): Int? {
        // Without a usable SSID, scan results can't be matched, so there is no candidate.
        ssid ?: return null
        return wifiManager.scanResults
            ?.filter { it.SSID == ssid && !it.BSSID.equals(currentBssid, ignoreCase = true) }
            ?.maxOfOrNull { it.level }
    }

    companion object {
        const val TAG = "WifiAwareRoamSampler"

        /**
         * Packs a `aa:bb:cc:dd:ee:ff` BSSID into a [Long] in MSB-first
         * order: walks the colon-separated groups in order, shifting
         * the running accumulator left by 8 bits per group and adding
         * the group's value. The first byte group ends up in the most
         * significant position.
         *
         * Returns null on a malformed input (non-6-group shape,
         * non-hex group). The redacted `02:00:00:00:00:00`
         * is filtered before this is called so the caller doesn't need
         * to
         * special-case it.
         */
        internal fun packBssid(bssid: String): Long? {
            val parts = bssid.split(':')
            if (parts.size != 6) return null
            var acc = 0L
            for (p in parts) {
                val byte = p.toIntOrNull(16) ?: return null
                // Example: "00:1a:2b:3c:4d:5e" packs to 0x001A2B3C4D5E. Six byte-sized groups fill
                // only the low 48 bits.
                acc = (acc shl 8) or byte.toLong()
            }
            return acc
        }
    }
}

/** RSSI value reported when no valid signal reading is available. */
private const val INVALID_RSSI = -127

/** Sentinel BSSID reported in place of the real one when it is redacted. */
private const val REDACTED_BSSID = "02:00:00:00:00:00"
