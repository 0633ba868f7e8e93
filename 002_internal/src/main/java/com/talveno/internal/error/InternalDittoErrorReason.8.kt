package com.talveno.internal.error

/**
 * Sealed, so adding a subtype breaks exhaustive `when` expressions over these reasons.
 */
internal sealed interface InternalDittoErrorReason {
    /**
     * Falls back to toString(), so data-class reasons include their fields in the text.
     */
    val description: String
        get() = toString()

    /**
     * Null unless overridden; only UnknownErrorReason and UnsupportedErrorReason can carry a
     * cause.
     */
    val cause: Throwable?
        get() = null

    sealed interface StoreErrorReason : InternalDittoErrorReason {
        object DocumentNotFound : StoreErrorReason

        data class QueryNotSupported(
            val message: String,
        ) : StoreErrorReason
    }

    sealed interface TransportErrorReason : InternalDittoErrorReason {
        data class IncorrectPlatformTransportConfig(
            val message: String,
        ) : TransportErrorReason
    }

    data class UnknownErrorReason(
        val message: String,
        override val cause: Throwable? = null,
    ) : InternalDittoErrorReason

    data class UnsupportedErrorReason(
        val message: String,
        override val cause: Throwable? = null,
    ) : InternalDittoErrorReason

    sealed interface SmallPeerInfoErrorReason : InternalDittoErrorReason {
        /**
         * Declared here so callers can read the message without matching each subtype.
         */
        val message: String

        data class SizeLimitExceeded(
            override val message: String,
        ) : SmallPeerInfoErrorReason

        data class DepthLimitExceeded(
            override val message: String,
        ) : SmallPeerInfoErrorReason

        data class NotADictionary(
            override val message: String,
        ) : SmallPeerInfoErrorReason
    }
}
