package com.talveno.internal.util

/**
 * Thrown when a lock on an [InternalDittoResource] times out.
 */
@InternalDittoThreadSafeApi
class InternalResourceLockTimeoutException : InternalResourceException()
