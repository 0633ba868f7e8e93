/*
 * Carries the parameters and both payloads needed to start an advertising set, handled as one
 * BleServerOperation.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetParameters
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Restricted to API 26 and later, where advertising sets exist.
 */
@RequiresApi(Build.VERSION_CODES.O)
data class StartAdvertisingSet(
    val adSetParams: AdvertisingSetParameters,
    val advertisingData: AdvertiseData,
    val scanResponse: AdvertiseData
) : BleServerOperation()
