package com.talveno.internal.transports.foregroundservice

/**
 * Logger interface for the foreground service.
 */
fun interface ForegroundServiceLogger {
    fun log(level: LogLevel, tag: String, message: String)

    /**
     * Only these two levels exist, so implementations need handle no others.
     */
    enum class LogLevel {
        INFO,
        ERROR
    }
}
