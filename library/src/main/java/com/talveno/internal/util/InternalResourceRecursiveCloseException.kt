package com.talveno.internal.util

/**
 * Thrown on a recursive close of an [InternalDittoResource].
 */
@InternalDittoThreadSafeApi
class InternalResourceRecursiveCloseException : InternalResourceException()
