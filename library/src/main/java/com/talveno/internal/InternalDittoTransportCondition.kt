/*
 * Mirrors each native TransportCondition in a Kotlin enum, gives every entry a fixed name string,
 * and maps native values back to entries. The companion builds its map once from all entries,
 * keyed by rustCondition, and fromTransportCondition reads only that map.
 */
package com.talveno.internal

import com.talveno.dittoffi.TransportCondition

/**
 * Transport conditions that Ditto can encounter during its operation.
 */
public enum class InternalDittoTransportCondition(
    internal val rustCondition: TransportCondition,
) {
    Unknown(TransportCondition.Unknown),
    Ok(TransportCondition.Ok),
    GenericFailure(TransportCondition.GenericFailure),
    AppInBackground(TransportCondition.AppInBackground),
    MdnsFailure(TransportCondition.MdnsFailure),
    TcpListenFailure(TransportCondition.TcpListenFailure),
    NoBleCentralPermission(TransportCondition.NoBleCentralPermission),
    NoBlePeripheralPermission(TransportCondition.NoBlePeripheralPermission),
    CannotEstablishConnection(TransportCondition.CannotEstablishConnection),
    BleDisabled(TransportCondition.BleDisabled),
    NoBleHardware(TransportCondition.NoBleHardware),
    WifiDisabled(TransportCondition.WifiDisabled),
    TemporarilyUnavailable(TransportCondition.TemporarilyUnavailable),
    /**
     * The semicolon ends the entry list; without it the members below would not compile.
     */
    ;

    /**
     * The when has a branch for every entry and no else, so adding an entry without a branch here
     * fails to compile.
     */
    internal fun description(): String {
        return when (this) {
            Unknown -> "Unknown"
            Ok -> "Ok"
            GenericFailure -> "GenericFailure"
            AppInBackground -> "AppInBackground"
            MdnsFailure -> "MdnsFailure"
            TcpListenFailure -> "TcpListenFailure"
            NoBleCentralPermission -> "NoBleCentralPermission"
            NoBlePeripheralPermission -> "NoBlePeripheralPermission"
            CannotEstablishConnection -> "CannotEstablishConnection"
            BleDisabled -> "BleDisabled"
            NoBleHardware -> "NoBleHardware"
            WifiDisabled -> "WifiDisabled"
            TemporarilyUnavailable -> "TemporarilyUnavailable"
        }
    }

    public companion object {
        /**
         * associateBy keeps the last entry when two entries share the same rustCondition.
         */
        private val map: Map<TransportCondition, InternalDittoTransportCondition> = entries.associateBy(InternalDittoTransportCondition::rustCondition)

        public fun fromTransportCondition(rustCondition: TransportCondition): InternalDittoTransportCondition {
            // A value missing from the map yields Unknown rather than null or an exception.
            return map[rustCondition] ?: Unknown
        }
    }

}
