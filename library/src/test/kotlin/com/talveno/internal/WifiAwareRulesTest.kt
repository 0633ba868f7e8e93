package com.talveno.internal

import com.talveno.internal.transports.RecentErrorTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiAwareRulesTest {
    @Test
    fun recentErrorsExpireAfterTheirWindowAndAreSuppressedWhilePeersAreActive() {
        var now = 0L
        var activePeers = false
        val tracker = RecentErrorTracker(1_000, { now }, suppressedBy = { "active peers".takeIf { activePeers } })
        tracker.recordErrorEvent(2)
        now = 600
        tracker.recordErrorEvent()
        assertEquals(3, tracker.errorCount())
        now = 1_100
        assertEquals(1, tracker.errorCount())

        activePeers = true
        tracker.recordErrorEvent()
        assertEquals(1, tracker.errorCount())
        tracker.forceRecordErrorEvent()
        assertEquals(2, tracker.errorCount())
        tracker.resetErrorCount()
        assertEquals(0, tracker.errorCount())
    }
}
