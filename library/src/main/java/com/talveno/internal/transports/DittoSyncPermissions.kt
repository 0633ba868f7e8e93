/*
 * Works out which Android permissions the sync transports need on the running SDK level and
 * reports which are missing. requiredPermissions merges the Bluetooth client, Bluetooth server,
 * Wi-Fi Aware and notification lists and removes duplicates. missingPermissions filters a list
 * down to the permissions that are not granted or not declared, logs them in two groups, and
 * returns them. On newer SDKs, fine location is added only when the manifest entry for
 * BLUETOOTH_SCAN or NEARBY_WIFI_DEVICES explicitly lacks the never-for-location flag. With a null
 * context, no permission is ever reported missing.
 */
package com.talveno.internal.transports

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.talveno.internal.InternalDittoLog
import com.talveno.internal.transports.foregroundservice.findDittoForegroundServiceClass

@Suppress("TooManyFunctions")
class DittoSyncPermissions(
    private val context: Context?,
) {
    companion object {
        const val TAG = "DittoSyncPermissions"

        /**
         * Any result other than PERMISSION_GRANTED counts as not granted.
         */
        private fun isNotGranted(
            permission: String,
            context: Context,
        ): Boolean = ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED

        /**
         * Reads the app's own requested-permission list; if that list is null, the permission
         * counts as undeclared.
         */
        private fun isDeclaredInManifest(
            permission: String,
            context: Context,
        ): Boolean {
            val packageInfo =
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            return packageInfo.requestedPermissions?.any { it == permission } ?: false
        }

        /**
         * Returns true if the manifest entry carries the never-for-location flag, false if the
         * entry is present without it, and null if the app requests no permissions or this one is
         * absent.
         */
        @RequiresApi(Build.VERSION_CODES.S)
        private fun assertedNeverForLocation(
            permission: String,
            context: Context,
        ): Boolean? {
            val packageInfo =
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo.requestedPermissions ?: return null
            val permissionsWithFlags = packageInfo.requestedPermissionsFlags?.toTypedArray() ?: arrayOf()
            // zip pairs names with flags by index, so a missing flags array gives an empty zip and
            // a null result.
            val flags = requestedPermissions.zip(permissionsWithFlags).firstOrNull { it.first == permission }?.second
            // Bitwise test: the result is true only if the NEVER_FOR_LOCATION bit is set among the
            // entry's flags.
            return flags?.let { it and PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION != 0 }
        }
    }

    /**
     * By default the full combined list is checked. With a null context the result is always
     * empty.
     */
    fun missingPermissions(permissions: List<String> = requiredPermissions()): Array<String> {
        val missingPermissions =
            context?.let { ctx ->
                permissions
                    .filter { permission ->
                        val notGranted = isNotGranted(permission, ctx)
                        // A permission counts as missing if it is either not granted or not
                        // declared in the manifest.
                        val notDeclared = !isDeclaredInManifest(permission, ctx)
                        val isMissing = notGranted || notDeclared
                        InternalDittoLog.v(
                            TAG,
                            "Permission check: $permission - granted: ${!notGranted}, declared: ${!notDeclared}, missing: $isMissing",
                        )
                        isMissing
                    }
            } ?: emptyList()

        // Checks the manifest again to split the missing permissions: declared ones still need a
        // user grant, while undeclared ones need a manifest entry.
        val (declaredMissingPermissions, undeclaredMissingPermissions) =
            context?.let { ctx ->
                missingPermissions.partition { permission ->
                    isDeclaredInManifest(permission, ctx)
                }
            } ?: Pair(emptyList(), emptyList())

        if (declaredMissingPermissions.isNotEmpty()) {
            val declaredMissingLog = declaredMissingPermissions.joinToString(", ")
            val declaredMissingError =
                "Ditto is missing required permission(s) that must be manually granted by a user: $declaredMissingLog. " +
                    "Please check app settings for denied permissions and confirm you call ActivityCompat.requestPermissions()" +
                    ". <https://sync-docs.example/link/android-permissions>"
            InternalDittoLog.e(TAG, declaredMissingError)
        }

        if (undeclaredMissingPermissions.isNotEmpty()) {
            val undeclaredMissingLog = undeclaredMissingPermissions.joinToString(", ")
            val undeclaredMissingErrorMessage =
                "Ditto is missing required permission(s) that need to be declared in the app manifest: " +
                    "$undeclaredMissingLog. Please check your AndroidManifest.xml. <https://sync-docs.example/link/android-permissions>"
            InternalDittoLog.e(TAG, undeclaredMissingErrorMessage)
        }

        // Both groups are returned together in the filtered order; logging is the only difference
        // between them.
        return missingPermissions.toTypedArray()
    }

    /**
     * These wrappers check a single transport's list and produce the same logging as the full
     * check.
     */
    internal fun missingBluetoothClientPermissions(): Array<String> = missingPermissions(requiredBluetoothClientPermissions())

    internal fun missingBluetoothServerPermissions(): Array<String> = missingPermissions(requiredBluetoothServerPermissions())

    internal fun missingWiFiAwarePermissions(): Array<String> = missingPermissions(requiredWifiAwarePermissions())

    private fun requiredBluetoothClientPermissions(): List<String> {
        val permissions =
            when (Build.VERSION.SDK_INT) {
                in Build.VERSION_CODES.S..Int.MAX_VALUE -> {
                    buildList {
                        add(Manifest.permission.BLUETOOTH_CONNECT)
                        add(Manifest.permission.BLUETOOTH_SCAN)
                        // Without a context the manifest flag cannot be read, so fine location is
                        // left out.
                        if (context != null) {
                            val neverAsked = assertedNeverForLocation(Manifest.permission.BLUETOOTH_SCAN, context)
                            // Only an explicit false adds fine location; null (no manifest entry)
                            // or true adds nothing.
                            if (neverAsked == false) {
                                addAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                            }
                        }
                    }
                }
                in Build.VERSION_CODES.Q..(
                    Build.VERSION_CODES.S -
                        1
                ),
                -> {
                    // SDK Q up to but not including S requires fine location; anything older falls
                    // through to coarse location.
                    listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                else -> {
                    listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
        return permissions
    }

    private fun requiredBluetoothServerPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S onward, advertising and connecting replace the legacy BLUETOOTH and
            // BLUETOOTH_ADMIN pair.
            listOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }

    private fun requiredWifiAwarePermissions(): List<String> {
        val permissions =
            listOf(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
            ).toMutableList()

        // From TIRAMISU, NEARBY_WIFI_DEVICES is required and fine location depends on its flag;
        // earlier levels always add fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            if (context != null) {
                val neverAsked = assertedNeverForLocation(Manifest.permission.NEARBY_WIFI_DEVICES, context)
                if (neverAsked == false) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
        } else {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        return permissions
    }

    /**
     * POST_NOTIFICATIONS is required only when a context exists, a foreground service class is
     * found, and the SDK is TIRAMISU or newer.
     */
    private fun requiredForegroundServicePermissions(): List<String> =
        if (context != null &&
            context.findDittoForegroundServiceClass() != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        }

    fun requiredPermissions(): List<String> {
        val permissions = mutableListOf<String>()
        permissions.addAll(requiredBluetoothClientPermissions())
        permissions.addAll(requiredBluetoothServerPermissions())
        permissions.addAll(requiredWifiAwarePermissions())
        permissions.addAll(requiredForegroundServicePermissions())
        // distinct removes repeats, such as BLUETOOTH_CONNECT on S and later, or fine location
        // requested by both the client and Wi-Fi Aware lists, and keeps the order of first
        // occurrence.
        return permissions.distinct()
    }
}
