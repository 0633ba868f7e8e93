/*
 * Helpers to build child resources under a parent InternalDittoResource and to unwrap resource
 * errors. tryCreateChild hands the factory an initializer through internal__tryCreateChild and may
 * return null, while createChild turns that null into a fatal error from the parent's
 * errorFactory.
 */
package com.talveno.internal.util

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.createFatalError

inline fun <BaseError: Throwable, Parent : InternalDittoResource<BaseError>, Child : InternalDittoResource.Node<BaseError>> Parent.tryCreateChild(
    factory: InternalDittoResource.Initializer<out Parent>.() -> Child
): Child? {
    return internal__tryCreateChild { initToken -> factory(initToken) }
}

inline fun <BaseError: Throwable, Parent : InternalDittoResource<BaseError>, Child : InternalDittoResource.Node<BaseError>> Parent.createChild(
    factory: InternalDittoResource.Initializer<out Parent>.() -> Child
): Child {
    return tryCreateChild(factory) ?: throw errorFactory.createFatalError("Couldn't create child of a closed resource $this")
}

internal fun InternalDittoErrorFactory<*>.tryUnwrapInternalResourceExceptionCause(throwable: Throwable): Throwable {
    // Returns the InternalResourceException stored as the cause of a fatal-error reason. No
    // reason, another reason or another cause returns the throwable unchanged.
    return when (val reason = internalReasonOrNull(throwable)) {
        is InternalDittoErrorReason.FatalErrorReason -> (reason.cause as? InternalResourceException) ?: throwable
        else -> throwable
    }
}
