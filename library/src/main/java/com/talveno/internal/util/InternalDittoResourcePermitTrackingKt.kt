/*
 * Creates the default tracker; preacquiredPermits, which is zero unless given, is passed unchanged
 * to DefaultInternalDittoResourcePermitTracking.
 */
@file:JvmName("InternalDittoResourcePermitTrackingKt")

package com.talveno.internal.util

/**
 * Default factory for [InternalDittoResourcePermitTracking] implementations.
 */
@InternalDittoThreadSafeApi
@Suppress("FunctionName")
fun InternalDittoResourcePermitTracking(preacquiredPermits: Int = 0): InternalDittoResourcePermitTracking {
    return DefaultInternalDittoResourcePermitTracking(preacquiredPermits = preacquiredPermits)
}
