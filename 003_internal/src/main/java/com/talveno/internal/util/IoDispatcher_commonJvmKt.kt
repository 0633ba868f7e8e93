/*
 * Exposes Dispatchers.IO through an inlined extension property for shared JVM code.
 */
@file:JvmName("IoDispatcher_commonJvmKt")

package com.talveno.internal.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal inline val Dispatchers.IO: CoroutineDispatcher get() = Dispatchers.IO
