/*
 * Result of a reset check: allowed with the next state, or suppressed with the wait remaining.
 */
package com.talveno.internal.transports.ble

internal sealed class ResetDecision {
    data class Allowed(val nextState: ResetRateState) : ResetDecision()
    data class Suppressed(val remainingMs: Long) : ResetDecision()
}
