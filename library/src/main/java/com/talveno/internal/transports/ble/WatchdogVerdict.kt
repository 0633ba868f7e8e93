package com.talveno.internal.transports.ble

/**
 * The outcome of a connect-watchdog check for a single entry.
 */
internal sealed class WatchdogVerdict {
    /** Nothing needs fixing for this entry. */
    object Healthy : WatchdogVerdict()

    /** The connect timed out. [ageMs] is the observed age, for logging. */
    data class ConnectTimedOut(val ageMs: Long) : WatchdogVerdict()

    /** The disconnect timed out. [ageMs] is the observed age, for logging. */
    data class DisconnectTimedOut(val ageMs: Long) : WatchdogVerdict()
}
