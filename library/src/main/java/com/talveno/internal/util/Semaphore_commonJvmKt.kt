@file:JvmName("Semaphore_commonJvmKt")

package com.talveno.internal.util

/**
 * Internal manner to create a semaphore depending on the operating system / platform.
 */
@InternalDittoThreadSafeApi
@Suppress("FunctionName")
fun Semaphore(permits: Int = 1): Semaphore = JvmSemaphore(permits)
