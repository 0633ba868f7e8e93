/*
 * Extension helpers on InternalDittoErrorFactory. tryCatch turns a throwable with a recognised
 * reason into the catch block's result and rethrows any other throwable unchanged. The create
 * helpers wrap a message and an optional cause in a specific reason before calling createError.
 */
@file:JvmName("InternalDittoErrorFactoryKt")

package com.talveno.internal.error

internal inline fun <T> InternalDittoErrorFactory<*>.tryCatch(
    tryBlock: () -> T,
    catchBlock: (InternalDittoErrorReason) -> T,
): T = try {
    tryBlock()
} catch (t: Throwable) {
    val reason = t.internalReasonOrNull()

    if (reason == null) {
        throw t
    } else {
        catchBlock(reason)
    }
}

/**
 * When toBaseErrorOrNull returns null, this falls back to an unknown error that keeps the original
 * throwable as its cause.
 */
internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.toDittoErrorOrUnknown(
    throwable: Throwable,
): BaseError =
    throwable.toBaseErrorOrNull()
        ?: createUnknownError("Encountered an unexpected error type.", throwable)

internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.createFatalError(
    message: String,
    cause: Throwable? = null,
): BaseError = createError(InternalDittoErrorReason.FatalErrorReason(message, cause))

internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.createUnknownError(
    message: String,
    cause: Throwable? = null,
): BaseError = createError(InternalDittoErrorReason.UnknownErrorReason(message, cause))

internal fun <BaseError : Throwable> InternalDittoErrorFactory<BaseError>.createUnsupportedError(
    message: String,
    cause: Throwable? = null,
): BaseError = createError(InternalDittoErrorReason.UnsupportedErrorReason(message, cause))
