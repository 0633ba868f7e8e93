/*
 * Handles Wi-Fi Aware attach outcomes for a WifiAwarePlatform held only weakly, so once the
 * platform is collected every callback does nothing. A successful attach stores the session and
 * then either posts the first go-online request or restores the earlier advertising and scanning
 * states. A failed attach or a terminated session stops searching and advertising and drops
 * tracked data paths when the system does not track them itself. It then queues a delayed reset
 * unless the platform is closed or no longer meant to run.
 */
package com.talveno.internal.transports

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareSession
import android.os.SystemClock
import com.talveno.internal.InternalDittoLog
import java.lang.ref.WeakReference

internal class WifiAwarePlatformAttachCallback(
    private val weakThis: WeakReference<WifiAwarePlatform>
) : AttachCallback() {
    override fun onAttached(session: WifiAwareSession?) {
        InternalDittoLog.d("WifiAwarePlatform", "onAttached")
        val self = weakThis.get() ?: return
        // A session that arrives after close is closed at once, so it is never stored or left
        // open.
        if (self.closed) {
            InternalDittoLog.w("WifiAwarePlatform", "Platform already closed, closing session")
            session?.close()
            return
        }
        self.awareSession = session
        self.resetCooldown()

        // isStarted tells a first attach apart from a re-attach after a reset, and it is set only
        // after the go-online request is posted.
        if (!self.isStarted) {
            self.goOnlineRequestedAt = SystemClock.elapsedRealtime()
            self.handler?.post { self.goOnlineRequest() }
            self.isStarted = true
        } else {
            self.restorePreviousAdvertisingScanningStates()
        }
    }

    override fun onAttachFailed() {
        InternalDittoLog.w("WifiAwarePlatform", "onAttachFailed")
        val self = weakThis.get() ?: return
        self.clientStopSearching()
        self.serverStopAdvertising()
        if (!WifiAwarePlatform.HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            self.activeDataPaths.clear()
        }

        if (self.closed || !self.isIntendedToRun) return

        self.queueDelayedReset()
    }

    override fun onAwareSessionTerminated() {
        InternalDittoLog.d("WifiAwarePlatform", "onAwareSessionTerminated")
        val self = weakThis.get() ?: return

        // Close is attempted first and the field is cleared afterwards, so later code never sees a
        // stale session even when close throws.
        try {
            self.awareSession?.close()
        } catch (e: Exception) {
            // Session may already be invalidated; log and carry on cleaning up local state.
            InternalDittoLog.w("WifiAwarePlatform", "Exception closing aware session in onAwareSessionTerminated (session already invalidated)", e)
        }
        self.awareSession = null

        self.clientStopSearching()
        self.serverStopAdvertising()
        if (!WifiAwarePlatform.HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            self.activeDataPaths.clear()
        }

        if (self.closed) return

        if (!self.isStarted) {
            InternalDittoLog.d("WifiAwarePlatform", "onAwareSessionTerminated: ignoring, stop() already in progress")
            return
        }
        self.queueDelayedReset()
    }
}
