package com.talveno.internal

/**
 * Marks an API meant only for this layer and the SDK built on it.
 */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class Internal

/**
 * Marks a bridge function that hands raw callback pointers to the core.
 */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class UnsafeBridgeFunction
