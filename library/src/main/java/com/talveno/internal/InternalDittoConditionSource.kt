/*
 * Maps native ConditionSource values one-to-one onto Kotlin entries. Each entry gives a display
 * label, and a lookup converts a native value back.
 */
package com.talveno.internal

import com.talveno.dittoffi.ConditionSource

enum class InternalDittoConditionSource(internal val rustSource: ConditionSource) {
    Bluetooth(ConditionSource.Bluetooth),
    Tcp(ConditionSource.Tcp),
    Awdl(ConditionSource.Awdl),
    Mdns(ConditionSource.Mdns),
    ;

    internal fun description(): String {
        return when (this) {
            Bluetooth -> {
                "Bluetooth"
            }
            Tcp -> {
                "TCP"
            }
            Awdl -> {
                "AWDL"
            }
            Mdns -> {
                "mDNS"
            }
        }
    }

    companion object {
        /**
         * Built once from entries. If two entries shared a rustSource, associateBy would keep the
         * later one.
         */
        private val map : Map<ConditionSource, InternalDittoConditionSource> = entries.associateBy { it.rustSource }

        /**
         * Returns null for a native value that no entry wraps.
         */
        fun fromConditionSource(rustSource: ConditionSource): InternalDittoConditionSource? {
            return map[rustSource]
        }
    }
}
