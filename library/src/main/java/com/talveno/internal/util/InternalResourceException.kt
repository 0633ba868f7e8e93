package com.talveno.internal.util

/**
 * Defines an exception related to [InternalDittoResource].
 */
@InternalDittoThreadSafeApi
open class InternalResourceException : Exception()
