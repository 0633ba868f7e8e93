/*
 * Decides whether Wi-Fi Aware is stale. It is never stale while any connection is active;
 * otherwise it is stale when either tracker's error count reaches maxErrorCount, and a null
 * tracker never counts.
 */
package com.talveno.internal.transports

internal class WifiAwareStalenessDetector {
    /**
     * At the default of -1, a present tracker with a count of 0 already meets the threshold.
     */
    var maxErrorCount: Long = -1

    var publisherTracker: RecentErrorTracker? = null
    var subscriberTracker: RecentErrorTracker? = null


    fun isStale(activeConnectionCount: Int): Boolean {
        if (activeConnectionCount > 0) return false

        if (publisherTracker?.errorCount()?.let { it >= maxErrorCount } == true) return true

        if (subscriberTracker?.errorCount()?.let { it >= maxErrorCount } == true) return true

        return false
    }

    /**
     * Reset the recent error counters of both trackers.
     */
    fun resetAllErrorCounts() {
        publisherTracker?.resetErrorCount()
        subscriberTracker?.resetErrorCount()
    }
}
