/*
 * Maps an Android BLE scan failure code to a ScanErrorOutcome holding a flag, a TransportCondition
 * and a log message. Only SCAN_FAILED_ALREADY_STARTED yields false with TransportCondition.Ok, and
 * every other code yields true. Any code not matched below is reported as NoBleCentralPermission,
 * with the raw code embedded in the message.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.le.ScanCallback
import com.talveno.dittoffi.TransportCondition

/**
 * @see ScanCallback.onScanFailed
 */
internal fun classifyScanError(errorCode: Int): ScanErrorOutcome = when (errorCode) {
    // CRITICAL: this is advisory; not an actual fatal error. do not raise.
    ScanCallback.SCAN_FAILED_ALREADY_STARTED ->
        ScanErrorOutcome(
            false,
            TransportCondition.Ok,
            "BLE scan failed: scan already started.",
        )
    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
        ScanErrorOutcome(
            true,
            TransportCondition.GenericFailure,
            "BLE scan failed: application registration failed. The app may need to be restarted.",
        )
    // Registration failures and internal failures share GenericFailure, so only the message tells
    // them apart.
    ScanCallback.SCAN_FAILED_INTERNAL_ERROR ->
        ScanErrorOutcome(
            true,
            TransportCondition.GenericFailure,
            "BLE scan failed: internal error.",
        )
    // An unsupported feature maps to NoBleHardware, not to the permission condition used for
    // unmatched codes.
    ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ->
        ScanErrorOutcome(
            true,
            TransportCondition.NoBleHardware,
            "BLE scan failed: feature unsupported on this device.",
        )
    else ->
        ScanErrorOutcome(
            true,
            TransportCondition.NoBleCentralPermission,
            "BLE scan failed with error code $errorCode. This may be due to missing Bluetooth permissions. Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions(). <https://vendor.example/link/android-permissions>",
        )
}
