/*
 * Fallback text naming the throwable's runtime class when it has no message.
 */
@file:JvmName("Throwable_defaultMessageKt")

package com.talveno.internal.error

internal val Throwable.defaultMessage: String
    get() = "An instance of ${this::class} without a message."
