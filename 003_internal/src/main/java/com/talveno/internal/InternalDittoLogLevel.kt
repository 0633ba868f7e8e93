/*
 * Converts log severities in both directions between the native CLogLevel and a Kotlin enum. The
 * enum's integer value orders the severities from ERROR (1) to VERBOSE (5).
 */
package com.talveno.internal

import com.talveno.dittoffi.CLogLevel

/**
 * Mirrors [CLogLevel] but with the ability to serialize into numerical values.
 */
enum class InternalDittoLogLevel(internal val value: Int) {
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5);

    fun toCLogLevel(): CLogLevel =
        when (this) {
            ERROR -> CLogLevel.Error
            WARNING -> CLogLevel.Warning
            INFO -> CLogLevel.Info
            DEBUG -> CLogLevel.Debug
            VERBOSE -> CLogLevel.Verbose
        }

    companion object {
        @JvmStatic
        fun fromCLogLevel(cLogLevel: CLogLevel): InternalDittoLogLevel =
            when (cLogLevel) {
                CLogLevel.Error -> ERROR
                CLogLevel.Warning -> WARNING
                CLogLevel.Info -> INFO
                CLogLevel.Debug -> DEBUG
                CLogLevel.Verbose -> VERBOSE
                else -> throw IllegalArgumentException("Not a `CLogLevel_t`!")
            }
    }
}
