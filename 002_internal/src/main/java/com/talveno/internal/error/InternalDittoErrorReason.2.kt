package com.talveno.internal.error

/**
 * Sealed, so a `when` over these reasons can be exhaustive without an else branch.
 */
sealed interface InternalDittoErrorReason {
    sealed interface ActivationErrorReason : InternalDittoErrorReason {
        data class NotActivatedError(
            override val message: String
        ) : ActivationErrorReason

        /**
         * Every activation reason must carry a message; each case supplies it through its
         * constructor.
         */
        val message: String

        data class LicenseTokenExpired(
            override val message: String
        ) : ActivationErrorReason

        data class LicenseTokenVerificationFailed(
            override val message: String
        ) : ActivationErrorReason

        data class LicenseTokenUnsupportedFutureVersion(
            override val message: String
        ) : ActivationErrorReason
    }

    sealed interface AuthenticationErrorReason : InternalDittoErrorReason {
        object FailedToAuthenticate : AuthenticationErrorReason {
            override fun toString(): String {
                return "FailedToAuthenticate"
            }

            /**
             * A fixed value, so all FailedToAuthenticate instances hash alike, consistent with
             * equals below.
             */
            override fun hashCode(): Int {
                return 1824595152
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) {
                    return true
                }

                if (other !is FailedToAuthenticate) {
                    return false
                }

                val failedToAuthenticate = other
                return true
            }
        }

        data class ExpirationHandlerMissing(
            val message: String
        ) : AuthenticationErrorReason
    }

    data class FatalErrorReason(
        val message: String,
        override val cause: Throwable? = null
    ) : InternalDittoErrorReason

    data class PanicErrorReason(
        val message: String,
        val stackTrace: String
    ) : InternalDittoErrorReason

    /**
     * Null by default; only FatalErrorReason overrides it, with its optional cause.
     */
    val cause: Throwable?
        get() = null
}
