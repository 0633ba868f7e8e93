@file:JvmName("WifiAwareRecoveryLadderKt")

package com.talveno.internal.transports

/**
 * Whether a platform reset should be deferred to give a pending handshake room to complete.
 *
 * Two independent budgets:
 *
 * - Defer only while the oldest pending NDP ([oldestPendingNdpAt]) is younger than 12 s.
 * - Defer at most 60 s past the first deferral of the current cycle ([firstDeferralAt], null
 *   outside one).
 */
internal fun shouldDeferResetForHandshake(
    oldestPendingNdpAt: Long?,
    firstDeferralAt: Long?,
    nowMs: Long,
): Boolean {
    // Without a pending NDP there is no handshake to wait for.
    val pendingAt = oldestPendingNdpAt ?: return false
    // Example: pending since 0 stops deferring at 12_000 and still defers at 11_999.
    if (nowMs - pendingAt >= PENDING_NDP_MAX_WAIT_MS) return false
    if (firstDeferralAt != null &&
        nowMs - firstDeferralAt >= 60_000L
    ) return false
    return true
}
