/*
 * Wraps an async listener as a child resource of an observer manager. Each status goes to the
 * listener's onNext, and closing the node calls onCompleted.
 */
package com.talveno.internal

import com.talveno.internal.util.InternalDittoAsyncListener
import com.talveno.internal.util.InternalDittoResource

internal class DittoAuthenticatorObserver<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<DittoObserverManager<BaseError>>,
    val listener: InternalDittoAsyncListener,
) : InternalDittoResource.Node<BaseError>(initializer),
    Observer {
    private val manager = initializer.parent

    override fun notifyChanged(authStatus: InternalDittoAuthenticationStatus) {
        this.listener.onNext(authStatus)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return when {
            other === this -> true
            else ->
                when {
                    this::class != other::class -> false
                    // Two observers are equal only when they have the same class, the same manager
                    // and the same listener. So re-wrapping one listener under one manager gives
                    // an equal observer.
                    this.manager != (other as DittoAuthenticatorObserver<*>).manager -> false
                    this.listener != (other as DittoAuthenticatorObserver<*>).listener -> false
                    else -> true
                }
        }
    }

    /**
     * Combines manager and listener with the usual 31 multiplier, the same two fields equals
     * compares, so equal observers hash alike.
     */
    override fun hashCode(): Int {
        var result = this.manager.hashCode()
        result = 31 * result + this.listener.hashCode()
        return result
    }

    override fun doClose() {
        this.listener.onCompleted()
    }
}
