package com.talveno.internal

/**
 * This indicates how we should treat connections.
 */
enum class InternalDittoConnectionRequestAuthorization {
    /**
     * Allow the connection.
     */
    Allow,

    /**
     * Deny the connection.
     */
    Deny
}
