package com.talveno.internal.transports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The transmit power of BLE advertisements.
 */
@Serializable
enum class InternalDittoAdvertisementPower {
    @SerialName("ultra_low") UltraLow,
    @SerialName("low") Low,
    @SerialName("medium") Medium,
    @SerialName("high") High,
}

/**
 * How often BLE advertisements are sent.
 */
@Serializable
enum class InternalDittoAdvertisementFrequency {
    @SerialName("low_power") LowPower,
    @SerialName("balanced") Balanced,
    @SerialName("low_latency") LowLatency,
}
