/*
 * Checks three Wi-Fi Aware rules in isolation, each given a clock lambda that reads a local
 * variable, so the test moves time by assigning it. RecentErrorTracker counts weighted errors
 * inside a time window unless a suppression reason applies; WifiAwareStalenessDetector calls the
 * transport stale once a tracker reaches its maximum and there are no connections;
 * WifiAwareDataPathCapacityController admits data paths per role by free capacity and a doubling
 * backoff after failures.
 */
package com.talveno.internal

import com.talveno.internal.transports.RecentErrorTracker
import com.talveno.internal.transports.WifiAwareDataPathAdmission.Admitted
import com.talveno.internal.transports.WifiAwareDataPathAdmission.Refused
import com.talveno.internal.transports.WifiAwareDataPathCapacityController
import com.talveno.internal.transports.WifiAwareDataPathRole.Initiator
import com.talveno.internal.transports.WifiAwareDataPathRole.Responder
import com.talveno.internal.transports.WifiAwareStalenessDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiAwareRulesTest {
    @Test
    fun recentErrorsExpireAfterTheirWindowAndAreSuppressedWhilePeersAreActive() {
        var now = 0L
        var activePeers = false
        // 1,000 ms window; the suppression lambda returns a reason only while activePeers is true,
        // otherwise null.
        val tracker = RecentErrorTracker(1_000, { now }, suppressedBy = { "active peers".takeIf { activePeers } })
        tracker.recordErrorEvent(2)
        now = 600
        // Weight 2 at 0 plus one at 600 gives 3.
        tracker.recordErrorEvent()
        assertEquals(3, tracker.errorCount())
        now = 1_100
        // At 1,100 the two errors from time 0 are older than 1,000 ms and drop out, leaving the
        // one from 600.
        assertEquals(1, tracker.errorCount())

        activePeers = true
        // While suppressed, a normal record does not count, but a forced one does.
        tracker.recordErrorEvent()
        assertEquals(1, tracker.errorCount())
        tracker.forceRecordErrorEvent()
        assertEquals(2, tracker.errorCount())
        tracker.resetErrorCount()
        assertEquals(0, tracker.errorCount())
    }

    @Test
    fun staleOnceATrackerReachesTheMaximumAndNeverWithConnections() {
        val subscriber = RecentErrorTracker(60_000, { 0L })
        // The clock stays at 0, so nothing expires; two errors reach the maximum of 2.
        val staleness = WifiAwareStalenessDetector().apply { maxErrorCount = 2; subscriberTracker = subscriber }
        subscriber.recordErrorEvent()
        assertFalse(staleness.isStale(0))
        subscriber.recordErrorEvent()
        assertTrue(staleness.isStale(0))
        // With one connection the detector is not stale even at the maximum.
        assertFalse(staleness.isStale(1))
        staleness.resetAllErrorCounts()
        assertFalse(staleness.isStale(0))
    }

    @Test
    fun refusedDataPathsBackOffDoublingUpToTheCapUntilOneIsEstablished() {
        var now = 0L
        // Backoff starts at 1,000 ms and doubles, capped at 3,000 ms.
        val capacity = WifiAwareDataPathCapacityController({ now }, initialBackoffMs = 1_000, maxBackoffMs = 3_000)
        assertEquals(Admitted, capacity.canAdmit(Initiator, 1, false))
        // No free data path is refused without backoff.
        assertEquals(Refused(backingOff = false), capacity.canAdmit(Initiator, 0, false))
        // Roles back off apart; a responder that has its network needs no free path.
        assertEquals(Admitted, capacity.canAdmit(Responder, 0, true))
        now = 500
        capacity.notifyRequestFailed(Initiator)
        // A failure at 500 refuses the initiator until 1,500.
        assertEquals(Refused(backingOff = true), capacity.canAdmit(Initiator, 1, false))
        now = 1_000
        // The second failure at 1,000 doubles the wait to 2,000, so 2,999 is still refused.
        capacity.notifyRequestFailed(Initiator)
        now = 2_999
        assertEquals(Refused(backingOff = true), capacity.canAdmit(Initiator, 1, false))
        now = 3_000
        // The third failure at 3,000 would double to 4,000, but the cap keeps it at 3,000, so
        // 6,000 is admitted.
        capacity.notifyRequestFailed(Initiator)
        now = 6_000
        assertEquals(Admitted, capacity.canAdmit(Initiator, 1, false))
        // An established path starts the backoff over.
        capacity.notifyEstablished(Initiator)
        // After establishment, a failure at 6,000 waits only the initial 1,000 ms, so 7,000 is
        // admitted.
        capacity.notifyRequestFailed(Initiator)
        now = 7_000
        assertEquals(Admitted, capacity.canAdmit(Initiator, 1, false))
        // Four matches the four failures reported for the initiator, so establishment resets the
        // backoff but not this count.
        assertEquals(4, capacity.refusalCount(Initiator))
    }
}
