/*
 * Bundles AdvertiseSettings with the advertising and scan-response payloads as one
 * BleServerOperation.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings

data class StartLegacyAdvertising(
    val adSettings : AdvertiseSettings,
    val advertisingData : AdvertiseData,
    val scanResponse : AdvertiseData): BleServerOperation()
