package com.talveno.internal.transports

/**
 * The publisher's recovery ladder: first refresh sessions, then wait for that refresh to settle,
 * and only reset the platform if the refresh was rejected or the settle window elapsed without
 * a new connection.
 *
 * [timeSource] is injected so the settle window is testable without sleeping.
 */
class WifiAwareRecoveryLadder(
    private val timeSource: () -> Long,
    private val settleWindowMs: Long = 20_000L,
) {
    enum class Step {
        /** Refresh sessions without resetting the platform. */
        RefreshSessions,
        /** A refresh is outstanding; wait for its settle result. */
        WaitForRefresh,
        /** Full platform reset. */
        ResetPlatform,
    }

    @Volatile private var refreshedAt: Long? = null
    @Volatile private var refreshRejected = false

    /**
     * Resolves the step for this teardown.
     * @param lastConnectionEstablishedAt when a connection was last established; a value
     *   at or after the outstanding refresh means the refresh worked, so a fresh ladder starts
     *   rather than the escalation the refresh bought time for.
     */
    fun nextStep(lastConnectionEstablishedAt: Long?): Step {
        val outstanding = refreshedAt
        if (outstanding != null) {
            when {
                lastConnectionEstablishedAt != null &&
                    lastConnectionEstablishedAt >= outstanding -> Unit
                refreshRejected -> return ladderOutcomeForSeenTearDown()
                // Example: refresh at 1_000 with a 20_000 window escalates at 21_000 and still
                // waits at 20_999.
                timeSource() - outstanding >= settleWindowMs -> return ladderOutcomeForSeenTearDown()
                else -> return Step.WaitForRefresh
            }
        }
        refreshedAt = timeSource()
        refreshRejected = false
        return Step.RefreshSessions
    }

    /** Marks the outstanding refresh as rejected so the next step escalates without waiting out
     *  the settle window. */
    fun notifyRefreshRejected() {
        refreshRejected = true
    }

    fun clear() {
        refreshedAt = null
        refreshRejected = false
    }

    private fun ladderOutcomeForSeenTearDown(): Step {
        // Resetting clears ladder state so the next teardown begins with a refresh again.
        refreshedAt = null
        refreshRejected = false
        return Step.ResetPlatform
    }
}
