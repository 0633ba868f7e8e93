/*
 * Defines a single-method callback that receives an InternalDittoAuthenticationStatus.
 */
package com.talveno.internal

interface DittoAuthenticationStatusDidChangeCallback {
    fun authenticationStatusDidChange(authenticationStatus: InternalDittoAuthenticationStatus)
}
