@file:JvmName("Thread_jvmKt")

package com.talveno.internal.util

/**
 * The thread with id 1 counts as main, whatever its name.
 */
internal fun isMainThread(): Boolean =
    Thread.currentThread().id == 1L
