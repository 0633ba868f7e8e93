/*
 * Returns localizedMessage when it is non-null, and otherwise the class-naming defaultMessage.
 */
@file:JvmName("Throwable_localizedMessageOrDefault_commonJvmKt")

package com.talveno.internal.error

internal val Throwable.localizedMessageOrDefault: String
    get() = this.localizedMessage ?: this.defaultMessage
