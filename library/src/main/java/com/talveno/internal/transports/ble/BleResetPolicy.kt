package com.talveno.internal.transports.ble

/** 60-second starting backoff between resets. */
internal const val INITIAL_RESET_BACKOFF_MS: Long = 60_000L

/** Cap at 10 minutes so the backoff doesn't creep up indefinitely. */
internal const val MAX_RESET_BACKOFF_MS: Long = 600_000L

/**
 * Decides whether a BLE reset may proceed.
 *
 * The first reset is always allowed and starts the backoff at
 * [INITIAL_RESET_BACKOFF_MS]. Later resets are suppressed until the
 * current backoff has elapsed since the last reset; once it has, the
 * reset is allowed and the backoff doubles, capped at
 * [MAX_RESET_BACKOFF_MS].
 *
 * **Suppressed decisions** don't mutate state. The
 * [ResetDecision.Suppressed.remainingMs] tells the caller how long
 * until the next reset would be allowed.
 */
internal fun classifyResetRequest(
    nowMs: Long,
    state: ResetRateState,
): ResetDecision {
    val lastResetAtMs = state.lastResetAtMs
    // A null lastResetAtMs means no reset has been allowed yet.
    if (lastResetAtMs == null) {
        // First reset since fresh start — allow immediately.
        return ResetDecision.Allowed(
            ResetRateState(lastResetAtMs = nowMs, currentBackoffMs = INITIAL_RESET_BACKOFF_MS),
        )
    }

    val elapsed = nowMs - lastResetAtMs
    // Example: with a 60 000 ms backoff and the last reset at t=0, a request at t=45 000 is
    // suppressed with 15 000 ms remaining. One at t=60 000 is allowed and raises the backoff to
    // 120 000 ms.
    if (elapsed < state.currentBackoffMs) {
        return ResetDecision.Suppressed(remainingMs = state.currentBackoffMs - elapsed)
    }
    // The backoff window has elapsed. Allow and double the backoff.
    val nextBackoff =
        (state.currentBackoffMs * 2).coerceAtMost(MAX_RESET_BACKOFF_MS)
    // The backoff runs 60 s, 120 s, 240 s, 480 s, then 600 s from then on.
    return ResetDecision.Allowed(
        ResetRateState(lastResetAtMs = nowMs, currentBackoffMs = nextBackoff),
    )
}
