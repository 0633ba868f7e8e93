/*
 * Runs a foreground service whose notification and channel settings come from the meta-data of its
 * own manifest entry. Any missing key falls back to a fixed default. onCreate looks up this
 * class's ServiceInfo with GET_META_DATA and builds both configurations from it. It only then
 * calls the parent onCreate, so both properties are assigned first. The companion helpers are
 * public and take any ServiceInfo, including null, which yields all defaults.
 */
package com.talveno.internal.transports.foregroundservice

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle

open class InternalDefaultDittoForegroundService : InternalDittoForegroundService() {
    /**
     * Both lateinit properties are set only in onCreate. Reading either one before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var notificationConfiguration: NotificationConfiguration
    override lateinit var channelConfiguration: ChannelConfiguration

    override fun onCreate() {
        val info = getServiceInfo(applicationContext, javaClass)
        channelConfiguration = createChannelConfiguration(info)
        notificationConfiguration = createNotificationConfiguration(info)

        // This call must stay after the assignments above so the parent's onCreate sees
        // initialized configurations.
        super.onCreate()
    }

    companion object {
        // meta-data keys in manifest service field.
        const val NOTIFICATION_SMALL_ICON_RES_ID = "smallIcon"
        const val NOTIFICATION_ID = "notificationId"
        const val NOTIFICATION_TITLE = "notificationTitle"
        const val NOTIFICATION_TEXT = "notificationText"
        const val CHANNEL_ID = "notificationChannelId"
        const val CHANNEL_NAME = "notificationChannelName"

        // Defaults used when the manifest meta-data doesn't set a value
        const val NOTIFICATION_SMALL_ICON_RES_ID_DEFAULT = 0
        const val NOTIFICATION_ID_DEFAULT = 1001
        const val NOTIFICATION_TITLE_DEFAULT = "Syncing"
        const val NOTIFICATION_TEXT_DEFAULT = "Syncing connected devices"
        const val CHANNEL_ID_DEFAULT = "BackgroundDataSyncId"
        const val CHANNEL_NAME_DEFAULT = "Background Data Sync"

        /**
         * Returns null instead of throwing when the component is not found in the package. On
         * TIRAMISU and later it uses the flags-object overload.
         */
        fun getServiceInfo(context: Context, serviceClass: Class<*>): ServiceInfo? {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getServiceInfo(ComponentName(context, serviceClass), PackageManager.ComponentInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                } else {
                    context.packageManager.getServiceInfo(ComponentName(context, serviceClass), PackageManager.GET_META_DATA)
                }
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }

        fun createChannelConfiguration(info: ServiceInfo?): ChannelConfiguration {
            return ChannelConfiguration(
                getStringOr(info?.metaData, CHANNEL_ID, CHANNEL_ID_DEFAULT),
                getStringOr(info?.metaData, CHANNEL_NAME, CHANNEL_NAME_DEFAULT),
                resolveChannelImportance(),
            )
        }

        fun createNotificationConfiguration(info: ServiceInfo?): NotificationConfiguration {
            return NotificationConfiguration(
                getIntOr(info?.metaData, NOTIFICATION_ID, NOTIFICATION_ID_DEFAULT),
                getIntOr(info?.metaData, NOTIFICATION_SMALL_ICON_RES_ID, NOTIFICATION_SMALL_ICON_RES_ID_DEFAULT),
                getStringOr(info?.metaData, NOTIFICATION_TITLE, NOTIFICATION_TITLE_DEFAULT),
                getStringOr(info?.metaData, NOTIFICATION_TEXT, NOTIFICATION_TEXT_DEFAULT),
            )
        }

        /**
         * A null bundle or an absent key gives the default. For example, with no notificationTitle
         * entry the title becomes "Syncing".
         */
        private fun getStringOr(bundle: Bundle?, key: String, defaultValue: String): String = bundle?.getString(key, defaultValue) ?: defaultValue

        /**
         * A null bundle or an absent key gives the default. For example, with no notificationId
         * entry the id becomes 1001.
         */
        private fun getIntOr(bundle: Bundle?, key: String, defaultValue: Int): Int = bundle?.getInt(key, defaultValue) ?: defaultValue

        /**
         * The SDK check in the body does the version gating, and it returns 0 on versions before
         * N.
         */
        @TargetApi(Build.VERSION_CODES.N)
        private fun resolveChannelImportance(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager.IMPORTANCE_DEFAULT
            } else {
                0
            }
    }
}
