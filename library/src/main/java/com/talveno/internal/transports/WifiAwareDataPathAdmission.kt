/*
 * Result of an admission check, where Refused tells whether a backoff was already running.
 */
package com.talveno.internal.transports

internal sealed class WifiAwareDataPathAdmission {
    data object Admitted : WifiAwareDataPathAdmission()

    data class Refused(val backingOff: Boolean) : WifiAwareDataPathAdmission()
}
