/*
 * Immutable authentication result that can only be created inside this module.
 */
package com.talveno.internal

@ConsistentCopyVisibility
data class InternalDittoAuthenticationStatus internal constructor(
    val isAuthenticated: Boolean,
    val userId: String?
)
