/*
 * Extension helpers on InternalDittoErrorFactory that run code while turning recognised throwables
 * into reasons or factory errors. They also build fatal, unknown or unsupported errors from a
 * message and an optional cause. Each create function wraps its message in the matching
 * InternalDittoErrorReason and passes it to createError.
 */
@file:JvmName("InternalDittoErrorFactoryKt")

package com.talveno.internal.error

inline fun <T> InternalDittoErrorFactory<*>.tryCatch(
    tryBlock: () -> T,
    catchBlock: (InternalDittoErrorReason) -> T
): T {
    return try {
        tryBlock()
    } catch (throwable: Throwable) {
        // A throwable the factory cannot map to a reason is rethrown unchanged, so only recognised
        // failures reach catchBlock.
        when (val reason = internalReasonOrNull(throwable)) {
            null -> throw throwable
            else -> catchBlock(reason)
        }
    }
}

@PublishedApi
internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.toDittoErrorOrUnknown(
    throwable: Throwable
): BaseError {
    // If the throwable is not already a factory error, this returns an unknown error that keeps
    // the original throwable as its cause.
    return toBaseErrorOrNull(throwable)
        ?: createUnknownError("Encountered an unexpected error type.", throwable)
}

// Create errors for internal code
//
// The `cause` is optional and may be null.

@PublishedApi
internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.createFatalError(
    message: String,
    cause: Throwable? = null,
): BaseError {
    val reason = InternalDittoErrorReason.FatalErrorReason(message, cause)
    return createError(reason)
}

@PublishedApi
internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.createUnknownError(
    message: String,
    cause: Throwable? = null,
): BaseError {
    val reason = InternalDittoErrorReason.UnknownErrorReason(message, cause)
    return createError(reason)
}

@PublishedApi
internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.createUnsupportedError(
    message: String,
    cause: Throwable? = null,
): BaseError {
    val reason = InternalDittoErrorReason.UnsupportedErrorReason(message, cause)
    return createError(reason)
}
