/*
 * Keeps authenticator observers as child resources and fans each status out to them.
 * createAuthenticatorObserver adds a child through createChild, and notifyObservers walks the
 * children.
 */
package com.talveno.internal

import com.talveno.internal.util.InternalDittoAsyncListener
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.MutexLock
import com.talveno.internal.util.createChild

internal class DittoObserverManager<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<InternalDittoAuthenticator<BaseError>>,
) : InternalDittoResource.Node<BaseError>(initializer) {
    private val syncLock = MutexLock()

    fun notifyObservers(authStatus: InternalDittoAuthenticationStatus) {
        // Notifications run one at a time under syncLock, and each observer's listener gets the
        // status on the calling thread. Children of other types are skipped.
        synchronized(this.syncLock) {
            this.children.filterIsInstance<DittoAuthenticatorObserver<*>>().forEach {
                it.notifyChanged(authStatus = authStatus)
            }
        }
    }

    fun createAuthenticatorObserver(listener: InternalDittoAsyncListener): DittoAuthenticatorObserver<BaseError> =
        this.createChild { DittoAuthenticatorObserver(it, listener) }
}
