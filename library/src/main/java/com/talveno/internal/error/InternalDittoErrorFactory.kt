package com.talveno.internal.error

/**
 * BaseError is covariant, so a factory of a narrower error type can stand in for a wider one. A
 * null from toBaseErrorOrNull makes toDittoErrorOrUnknown wrap the throwable instead.
 */
interface InternalDittoErrorFactory<out BaseError : Throwable> {
    /**
     * Creates a `BaseError` of the `InternalDittoError`'s inheriting type from the given
     * [InternalDittoErrorReason].
     *
     * @param reason The reason for the error.
     * @return An instance of [BaseError].
     */
    fun createError(reason: InternalDittoErrorReason): BaseError

    /**
     * Determine whether the `Throwable`'s receiver represents an [InternalDittoErrorReason].
     *
     * If it can be determined, the receiver's [InternalDittoErrorReason] exactly represents the
     * root cause of the error.
     *
     * @receiver The `Throwable` instance to be checked.
     * @return The receiver's [InternalDittoErrorReason], or `null` if the error reason cannot
     * be determined.
     */
    fun Throwable.internalReasonOrNull(): InternalDittoErrorReason?

    fun Throwable.toBaseErrorOrNull(): BaseError?
}
