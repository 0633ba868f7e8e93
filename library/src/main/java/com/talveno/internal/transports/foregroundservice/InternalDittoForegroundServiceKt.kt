/*
 * Holds the shared log tag and the default logger used by the foreground service, which sends INFO
 * messages to InternalDittoLog.i and ERROR messages to InternalDittoLog.e.
 */
@file:JvmName("InternalDittoForegroundServiceKt")

package com.talveno.internal.transports.foregroundservice

import com.talveno.internal.InternalDittoLog

internal const val TAG = "InternalDittoForegroundService"

val internalLogger: ForegroundServiceLogger =
    ForegroundServiceLogger { level, tag, message ->
        when (level) {
            ForegroundServiceLogger.LogLevel.INFO -> InternalDittoLog.i(tag, message)
            ForegroundServiceLogger.LogLevel.ERROR -> InternalDittoLog.e(tag, message)
        }
    }
