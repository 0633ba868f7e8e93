/*
 * Decides, per datapath role, whether a Wi-Fi Aware datapath may be opened, and imposes an
 * exponential backoff after refusals or failed requests. canAdmit checks the backoff window first
 * and capacity second. notifyRequestFailed starts a backoff and notifyEstablished clears it, and
 * all three share each role's RoleState. refusalCount reports how many backoff periods were
 * started for a role.
 */
package com.talveno.internal.transports

import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks Wi-Fi Aware datapath capacity conservatively.
 */
internal class WifiAwareDataPathCapacityController(
    private val timeSource: () -> Long,
    private val initialBackoffMs: Long = 5_000L,
    private val maxBackoffMs: Long = 5L * 60L * 1_000L,
) {
    private class RoleState {
        var failures: Int = 0
        var blockedUntil: Long = 0L
    }

    private val states = WifiAwareDataPathRole.entries.associateWith { RoleState() }
    private val refusals = WifiAwareDataPathRole.entries
        .associateWith { AtomicInteger() }

    fun canAdmit(
        role: WifiAwareDataPathRole,
        remainingDataPaths: Int,
        hasResponderNetwork: Boolean,
    ): WifiAwareDataPathAdmission {
        val state = states.getValue(role)
        // A running backoff refuses every request, even a Responder that already has a network,
        // and counts no further failure.
        if (timeSource() < state.blockedUntil) {
            return WifiAwareDataPathAdmission.Refused(backingOff = true)
        }
        if (role == WifiAwareDataPathRole.Responder && hasResponderNetwork) {
            return WifiAwareDataPathAdmission.Admitted
        }
        if (remainingDataPaths > 0) {
            return WifiAwareDataPathAdmission.Admitted
        }

        // No capacity is left, so a new backoff starts: with the defaults, a third failure in a
        // row waits 20000 ms.
        state.failures += 1
        refusals.getValue(role).incrementAndGet()
        state.blockedUntil = timeSource() + backoffForFailures(state.failures)
        return WifiAwareDataPathAdmission.Refused(backingOff = false)
    }

    fun notifyRequestFailed(role: WifiAwareDataPathRole) {
        val state = states.getValue(role)
        // Failures inside an existing window neither lengthen it nor raise the failure count.
        if (timeSource() < state.blockedUntil) {
            return
        }
        state.failures += 1
        refusals.getValue(role).incrementAndGet()
        state.blockedUntil = timeSource() + backoffForFailures(state.failures)
    }

    fun notifyEstablished(role: WifiAwareDataPathRole) {
        val state = states.getValue(role)
        state.failures = 0
        // Only the backoff is reset, so refusalCount keeps its total.
        state.blockedUntil = 0L
    }

    fun refusalCount(role: WifiAwareDataPathRole): Int = refusals.getValue(role).get()

    private fun backoffForFailures(failures: Int): Long {
        var current = initialBackoffMs
        // Doubles once for each failure after the first and is capped: with the defaults, the
        // seventh failure gives 320000, which is cut to 300000 ms.
        repeat((failures - 1).coerceAtLeast(0)) {
            current = (current * 2).coerceAtMost(maxBackoffMs)
        }
        return current
    }
}
