/*
 * Helpers for creating child resources under an open parent, and for pulling a resource exception
 * out of a fatal error.
 */
@file:JvmName("InternalDittoResourceKt")

package com.talveno.internal.util

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.createFatalError

/**
 * Tries to create a child resource. Returns `null` if [this] is already closing/closed.
 */
@InternalDittoThreadSafeApi
fun <BaseError: Throwable, Parent: InternalDittoResource<BaseError>, Child: InternalDittoResource.Node<BaseError>>
    /**
     * The unchecked cast widens the factory's parameter type to Initializer<*> so the shared
     * internal helper can accept it.
     */
    Parent.tryCreateChild(factory: (InternalDittoResource.Initializer<Parent>) -> Child): Child? =
        @Suppress("UNCHECKED_CAST") internal__tryCreateChild(factory as (InternalDittoResource.Initializer<*>) -> Child)

/**
 * Tries to create a child resource. Throws [BaseError] if [this] is already
 * closing/closed. The caller should handle this.
 *
 * @see tryCreateChild
 */
@InternalDittoThreadSafeApi
fun <BaseError: Throwable, Parent: InternalDittoResource<BaseError>, Child: InternalDittoResource.Node<BaseError>>
    /**
     * A null from tryCreateChild becomes a fatal error built by this parent's errorFactory, and
     * the message names the parent.
     */
    Parent.createChild(factory: (InternalDittoResource.Initializer<Parent>) -> Child): Child =
        tryCreateChild(factory)
            ?: throw errorFactory.createFatalError("Couldn't create child of a closed resource $this")

/**
 * Returns the InternalResourceException behind a fatal error. Any other throwable comes back
 * unchanged, as does one with a non-fatal reason or a fatal cause of another type. A fatal reason
 * with no cause also yields the input, through the outer elvis.
 */
@InternalDittoThreadSafeApi
internal fun InternalDittoErrorFactory<*>.tryUnwrapInternalResourceExceptionCause(
    throwable: Throwable
): Throwable = throwable.let { potentiallyFatalError ->
    potentiallyFatalError.internalReasonOrNull()?.let { reason ->
        when (reason) {
            is InternalDittoErrorReason.FatalErrorReason -> {
                reason.cause?.let { getFatalCause ->
                    when (getFatalCause) {
                        is InternalResourceException -> getFatalCause
                        else -> potentiallyFatalError
                    }
                }
            }
            else -> potentiallyFatalError
        }
    } ?: throwable
}
