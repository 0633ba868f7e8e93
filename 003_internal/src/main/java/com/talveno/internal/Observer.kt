/*
 * Callback interface through which a changed authentication status is pushed.
 */
package com.talveno.internal

internal interface Observer {
    fun notifyChanged(authStatus: InternalDittoAuthenticationStatus)
}
