/*
 * Sorts an authentication failure into one of two kinds: credentials rejected, or retryable or
 * unknown.
 */
package com.talveno.internal.error

public enum class AuthenticationFailureCode {
    CredentialsRejected,
    RetryableOrUnknown,
}
