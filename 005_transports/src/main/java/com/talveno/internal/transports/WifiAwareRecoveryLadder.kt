package com.talveno.internal.transports

/**
 * Default time to wait for a session refresh to settle before escalating to a platform reset.
 */
public const val SESSION_REFRESH_SETTLE_MS: Long = 20_000L

/**
 * Recovery ladder that climbs these steps in order:
 *
 * 1. [Step.RefreshSessions] -- start a session refresh.
 * 2. [Step.WaitForRefresh] -- a refresh is outstanding and still inside the settle window.
 * 3. [Step.ResetPlatform] -- the refresh was rejected or the settle window elapsed.
 *
 * [timeSource] is injected so [nextStep]'s decisions can be driven by a fake clock.
 */
public class WifiAwareRecoveryLadder(
    private val timeSource: () -> Long,
    private val settleWindowMs: Long = SESSION_REFRESH_SETTLE_MS,
) {
    public enum class Step {
        RefreshSessions,
        WaitForRefresh,
        ResetPlatform,
    }

    // Timestamp of the most recent `RefreshSessions` kick; null means the ladder is idle.
    @Volatile
    private var refreshedAt: Long? = null

    // Set by [notifyRefreshRejected]; short-circuits the settle-window wait in [nextStep].
    // Sticky until [clear] or a new refresh begins.
    @Volatile
    private var refreshRejected: Boolean = false

    /**
     * Reports what the caller should do next, based on [refreshedAt], [refreshRejected],
     * [timeSource] and [settleWindowMs].
     */
    public fun nextStep(): Step {
        // The volatile field is read once, so the null check and the elapsed-time math use the
        // same timestamp.
        val refreshedAt = refreshedAt
        if (refreshedAt == null) {
            // No outstanding refresh: kick one off and remember when it started.
            return beginRefresh()
        }
        // A rejection ends the wait early. With a 20000 window and a refresh at 1000, a call at
        // 15000 waits, while a call at 21000 resets (the difference 20000 is not below the
        // window).
        if (!refreshRejected && timeSource() - refreshedAt < settleWindowMs) {
            return Step.WaitForRefresh
        }
        // The stack rejected the last refresh, or the settle window elapsed.
        clear()
        return Step.ResetPlatform
    }

    /**
     * Latches [refreshRejected] so the next [nextStep] call ends the ladder instead of waiting
     * out the settle window.
     */
    public fun notifyRefreshRejected() {
        // If no refresh is outstanding, the next nextStep calls beginRefresh, which overwrites
        // this flag.
        refreshRejected = true
    }

    /**
     * Resets all state back to idle.
     */
    public fun clear() {
        refreshedAt = null
        refreshRejected = false
    }

    private fun beginRefresh(): Step {
        refreshedAt = timeSource()
        // This drops a rejection left over from an earlier refresh so it cannot end this one.
        refreshRejected = false
        return Step.RefreshSessions
    }
}
