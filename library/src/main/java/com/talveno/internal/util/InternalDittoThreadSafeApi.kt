package com.talveno.internal.util

/**
 * Marks an API whose members may be called from any thread.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class InternalDittoThreadSafeApi
