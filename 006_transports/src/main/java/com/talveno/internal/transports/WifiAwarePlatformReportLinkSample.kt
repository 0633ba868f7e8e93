/*
 * Wraps one WifiAwarePlatform as a plain function value, so code expecting a four-argument
 * callback can deliver link samples to it.
 */
package com.talveno.internal.transports

/**
 * Forwards link samples to [WifiAwarePlatform.reportLinkSample].
 */
internal class WifiAwarePlatformReportLinkSample(
    private val receiver: WifiAwarePlatform,
) : (Boolean, Int, Long?, Int?) -> Unit {
    override fun invoke(
        enabled: Boolean,
        rssiDbm: Int,
        sampleNanos: Long?,
        lastRttMs: Int?,
    ) {
        // Arguments pass through unchanged and in order, nulls included.
        receiver.reportLinkSample(enabled, rssiDbm, sampleNanos, lastRttMs)
    }
}
