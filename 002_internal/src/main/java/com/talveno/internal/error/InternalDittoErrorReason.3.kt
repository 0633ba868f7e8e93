package com.talveno.internal.error

/**
 * Sealed, so a `when` over these reasons is exhaustive and must be updated whenever a reason is
 * added here.
 */
sealed interface InternalDittoErrorReason {

    /*
     * I/O related error reasons
     */
    sealed interface IoErrorReason : InternalDittoErrorReason {
        /**
         * Every I/O reason carries a message, so callers can read it without matching the subtype.
         */
        val message: String

        data class IoAlreadyExists(override val message: String) : IoErrorReason

        data class IoNotFound(override val message: String) : IoErrorReason

        data class IoPermissionDenied(override val message: String) : IoErrorReason

        data class IoOperationFailed(override val message: String, override val cause: Throwable? = null) :
            IoErrorReason
    }

    /*
     * Presence related error reasons
     */
    sealed interface PresenceErrorReason : InternalDittoErrorReason {
        /**
         * The internal constructor lets outside modules match this reason but not create it.
         */
        data class FailedToEncodeJson internal constructor(override val cause: Throwable) : PresenceErrorReason

        data class FailedToDecodeJson internal constructor(override val cause: Throwable) : PresenceErrorReason
    }

    /*
     * Store related errors
     */
    sealed interface StoreErrorReason : InternalDittoErrorReason {
        data class AttachmentFilePermissionDenied internal constructor(val message: String) : StoreErrorReason

        /**
         * A single shared instance with no payload.
         */
        object DocumentNotFound : StoreErrorReason
    }
}
