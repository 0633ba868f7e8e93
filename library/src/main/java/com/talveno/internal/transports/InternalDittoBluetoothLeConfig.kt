/*
 * Holds serializable Bluetooth LE transport settings: an on/off flag, optional advertisement power
 * and interval, and two deprecated optional integers. The nested Builder copies a config into
 * mutable fields, lets callers change them, and turns the current values back into a new immutable
 * config.
 */
package com.talveno.internal.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding fills absent keys with false or null; mtuRequest
 * has no SerialName, so its key is the property name itself.
 */
@Serializable
data class InternalDittoBluetoothLeConfig (
    val enabled: Boolean = false,
    @SerialName("advertisement_power")
    val advertisementPower: InternalDittoAdvertisementPower? = null,
    @SerialName("advertisement_interval")
    val advertisementInterval: InternalDittoAdvertisementFrequency? = null,
    @SerialName("max_outgoing")
    @Deprecated(message = "Max outgoing peers should be configured using the `mesh_chooser_max_active_ble_clients`" +
        "system parameter. See docs for details: https://docs.vendor.example/using-alter-system")
    val maxOutgoing: Int? = null,
    @Deprecated(message = "MTU is no longer configurable")
    val mtuRequest: Int? = null

) {
    /**
     * Naming mtuRequest makes this call resolve to the primary constructor rather than back to
     * itself.
     */
    constructor(enabled: Boolean) : this(enabled = enabled, mtuRequest = null)

    class Builder (
        var enabled: Boolean,
        var advertisementPower: InternalDittoAdvertisementPower?,
        var advertisementInterval: InternalDittoAdvertisementFrequency?,
        @Deprecated(message = "Max outgoing peers should be configured using the `mesh_chooser_max_active_ble_clients`system parameter. See docs for details: https://vendor.example/link/using-alter-system")
        internal var maxOutgoing: Int?,
        @Deprecated(message = "MTU is no longer configurable")
        internal var mtuRequest: Int?
    ) {
        // Arguments are positional, so their order must match the Builder's parameter list.
        constructor(config: InternalDittoBluetoothLeConfig): this(
            config.enabled,
            config.advertisementPower,
            config.advertisementInterval,
            config.maxOutgoing,
            config.mtuRequest
        )

        // Each call creates a new config from the current values, so the builder can be changed
        // and built again.
        internal fun build(): InternalDittoBluetoothLeConfig {
            return InternalDittoBluetoothLeConfig(enabled, advertisementPower, advertisementInterval, maxOutgoing, mtuRequest)
        }
    }
}
