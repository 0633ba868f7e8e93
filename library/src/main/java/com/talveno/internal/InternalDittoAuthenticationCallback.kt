/*
 * Defines a deprecated callback interface with three hooks, each given the authenticator:
 * authentication required, expiring soon with the seconds remaining, and status changed. Only the
 * last hook has a default empty body, so implementers must supply the first two.
 */
package com.talveno.internal

@Deprecated(message = "Deprecated in favour of new APIs")
interface InternalDittoAuthenticationCallback<BaseError : Throwable> {
    @Deprecated(message = "Use DittoAuthenticator.observeStatus")
    fun authenticationRequired(authenticator: InternalDittoAuthenticator<BaseError>)

    @Deprecated(message = "Use DittoAuthenticator.setExpirationHandler")
    fun authenticationExpiringSoon(
        authenticator: InternalDittoAuthenticator<BaseError>,
        secondsRemaining: Long,
    )

    @Deprecated(message = "Use DittoAuthenticator.observeStatus")
    fun authenticationStatusDidChange(authenticator: InternalDittoAuthenticator<BaseError>) {
        // Optional to implement; does nothing by default
    }
}
