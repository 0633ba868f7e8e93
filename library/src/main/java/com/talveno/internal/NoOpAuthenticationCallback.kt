/*
 * Authentication callback whose handlers for required and soon-expiring authentication both do
 * nothing.
 */
package com.talveno.internal

/**
 * Authentication callback that ignores all events.
 */
class NoOpAuthenticationCallback<BaseError : Throwable> :
    InternalDittoAuthenticationCallback<BaseError> {
    override fun authenticationRequired(authenticator: InternalDittoAuthenticator<BaseError>) {
    }

    override fun authenticationExpiringSoon(
        authenticator: InternalDittoAuthenticator<BaseError>,
        secondsRemaining: Long
    ) {
    }
}
