package com.talveno.internal.transports.ble

/** Connect-side budget for a pending peripheral connect attempt. */
internal const val WATCHDOG_CONNECT_TIMEOUT_MS: Long = 30_000L

/**
 * Watchdog classifier for a pending peripheral connect attempt.
 *
 * Returns [WatchdogVerdict.ConnectTimedOut] once the attempt has been
 * pending longer than [timeoutMs], otherwise [WatchdogVerdict.Healthy].
 * The current time is passed in as `nowMs` so this stays a pure function.
 */
internal fun classifyConnectAttempt(
    nowMs: Long,
    startedAtMs: Long,
    timeoutMs: Long = WATCHDOG_CONNECT_TIMEOUT_MS,
): WatchdogVerdict {
    // The comparison is strict. Started at 0, the attempt is Healthy at now=30 000 and timed out
    // at 30 001. A clock that goes backwards gives a negative age, which counts as Healthy.
    val age = nowMs - startedAtMs
    return if (age > timeoutMs) {
        WatchdogVerdict.ConnectTimedOut(age)
    } else {
        WatchdogVerdict.Healthy
    }
}

/** Disconnect-side budget for a pending peripheral disconnect. */
internal const val WATCHDOG_DISCONNECT_TIMEOUT_MS: Long = 5_000L

/**
 * Watchdog classifier for a pending peripheral disconnect.
 *
 * Returns [WatchdogVerdict.DisconnectTimedOut] once the disconnect has
 * been pending longer than [timeoutMs], otherwise [WatchdogVerdict.Healthy].
 *
 * Pure function so it stays JVM-testable.
 */
internal fun classifyDisconnectAttempt(
    nowMs: Long,
    startedAtMs: Long,
    timeoutMs: Long = WATCHDOG_DISCONNECT_TIMEOUT_MS,
): WatchdogVerdict {
    // Same strict rule: still Healthy at exactly 5 000 ms, timed out from 5 001 ms.
    val age = nowMs - startedAtMs
    return if (age > timeoutMs) {
        WatchdogVerdict.DisconnectTimedOut(age)
    } else {
        WatchdogVerdict.Healthy
    }
}
