/*
 * Runs on the main thread each time the manager's watchdog fires; when the platform reports
 * staleness, it logs a warning and resets WiFi Aware.
 */
package com.talveno.internal.transports

import com.talveno.internal.InternalDittoLog

internal class WifiAwareStalenessCheck(
    private val owner: DittoWifiAwareManager,
) : Runnable {
    override fun run() {
        if (owner.wifiAwarePlatform?.isStale() == true) {
            InternalDittoLog.w("DittoWifiAwareManager", "Staleness detected in WiFi Aware. " +
                    "It may not be functioning properly. Ditto will attempt to restart WiFi Aware to recover.")
            owner.wifiAwarePlatform?.resetWifiAware()
        }
    }
}
