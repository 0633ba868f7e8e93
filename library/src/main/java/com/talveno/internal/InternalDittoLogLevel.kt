/*
 * Converts log levels between this enum and the native CLogLevel in both directions; each level
 * also carries an Int that rises with verbosity, from ERROR 1 to VERBOSE 5.
 */
package com.talveno.internal

import com.talveno.dittoffi.CLogLevel

public enum class InternalDittoLogLevel(internal val value: Int) {
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5);

    public fun toCLogLevel(): CLogLevel = when (this) {
        ERROR -> CLogLevel.Error
        WARNING -> CLogLevel.Warning
        INFO -> CLogLevel.Info
        DEBUG -> CLogLevel.Debug
        VERBOSE -> CLogLevel.Verbose
    }

    companion object {

        @JvmStatic
        public fun fromCLogLevel(cLogLevel: CLogLevel): InternalDittoLogLevel =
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
