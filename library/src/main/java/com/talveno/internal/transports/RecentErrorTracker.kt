package com.talveno.internal.transports

import com.talveno.internal.InternalDittoLog
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Tracker for "recent" errors — errors whose timestamps are within the last
 * [recentErrorDurationMs] of the injected [timeSource].
 *
 * [suppressedBy] is consulted on every [recordErrorEvent] call; returning a non-null reason short-
 * circuits recording. The tracker logs the suppression reason on the first suppressed call and
 * again whenever [recentErrorDurationMs] has passed since the last log, so sustained suppressed
 * errors don't flood logs. [forceRecordErrorEvent] bypasses both the filter and the log.
 */
internal class RecentErrorTracker(
    var recentErrorDurationMs: Long,
    private val timeSource: () -> Long,
    private val logTag: String = "RecentErrorTracker",
    private val suppressedBy: () -> String? = { null },
) {
    // Queue of errors, sorted descending by their timestamp
    private val recentErrors: ConcurrentLinkedDeque<Long> = ConcurrentLinkedDeque()

    // Time of the last suppression log, used to throttle log spam from sustained
    // suppression conditions. Volatile since it may be updated from other threads.
    @Volatile
    private var lastSuppressionLogAtMs: Long? = null

    fun recordErrorEvent(num: Int = 1) {
        val reason = suppressedBy()
        if (reason != null) {
            logSuppression(reason)
            return
        }
        push(num)
    }

    /**
     * Records an error even when [suppressedBy] would otherwise suppress it. Skips the
     * [InternalDittoLog] call entirely.
     */
    fun forceRecordErrorEvent(num: Int = 1) {
        push(num)
    }

    private fun push(num: Int) {
        val now = timeSource()
        // Each push goes on the head, so the tail holds the oldest stamp. All num entries share
        // one timestamp, and num of zero or less records nothing.
        repeat(num) { recentErrors.push(now) }
    }

    fun errorCount(): Int {
        val now = timeSource()
        // Evict off the tail of the queue which should always be stalest
        while (recentErrors.peekLast()?.let { (now - it) > recentErrorDurationMs } == true) {
            recentErrors.pollLast()
        }
        return recentErrors.size
    }

    fun resetErrorCount() {
        recentErrors.clear()
    }

    private fun logSuppression(reason: String) {
        val now = timeSource()
        val lastLogAt = lastSuppressionLogAtMs
        // Logs on the first suppression, then again only once a full window has passed. With a
        // 1000 ms window, a log at 2000 silences suppressions until 3000.
        if (lastLogAt != null && (now - lastLogAt) < recentErrorDurationMs) return
        lastSuppressionLogAtMs = now
        InternalDittoLog.d(logTag, "Staleness error suppressed by $reason")
    }
}
