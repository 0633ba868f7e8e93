package com.talveno.internal.error

/**
 * Sealed, so a `when` over these reasons can be exhaustive; adding a reason makes every such
 * `when` without an else branch fail to compile.
 */
sealed interface InternalDittoErrorReason {

    data class DataStreamsErrorReason(
        val message: String,
        override val cause: Throwable? = null,
    ) : InternalDittoErrorReason
    
    // User input validation reasons
    sealed interface ValidationErrorReason : InternalDittoErrorReason {
        data class InvalidDittoConfig(val message: String) : ValidationErrorReason
        /**
         * Singleton reasons carry no detail, so callers can only tell them apart by type.
         */
        object SizeLimitExceeded : ValidationErrorReason
        data object DepthLimitExceeded : ValidationErrorReason
        data class InvalidCbor(val message: String) : ValidationErrorReason
        data class NotJsonCompatible(val message: String, override val cause: Throwable? = null) : ValidationErrorReason
        data class MissingKey(val keyName: String) : ValidationErrorReason
        data class InvalidJson(val message: String) : ValidationErrorReason
        data class Base64Invalid(val message: String) : ValidationErrorReason
        data object InternalSubsystemUnavailable : ValidationErrorReason
        object NotAMap : ValidationErrorReason
    }
}
